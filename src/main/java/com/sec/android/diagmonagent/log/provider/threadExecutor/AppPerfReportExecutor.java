/*
 * Sends one performance Operation to the diagnostics agent as a background task. run checks that
 * the config and operation are present, then packs the SDK version, the service id and the
 * operation (as a parcelable) into a Bundle. It hands that Bundle to the agent's content provider
 * through ContentResolver.call with method "report_aperf" and logs the reply. Every failure is
 * logged rather than thrown.
 */
package com.sec.android.diagmonagent.log.provider.threadExecutor;

import android.os.Bundle;

import com.sec.android.diagmonagent.common.logger.AppLog;
import com.sec.android.diagmonagent.dma.aperf.Operation;
import com.sec.android.diagmonagent.log.provider.DiagMonConfig;
import com.sec.android.diagmonagent.log.provider.utils.DiagMonUtil;

public class AppPerfReportExecutor implements Runnable {

	private DiagMonConfig config = null;

	private Operation operation;

	public AppPerfReportExecutor(DiagMonConfig config, Operation theOp) {
		this.config = config;
		this.operation = theOp;
	}

	@Override
	public void run() {
		this.ReportAppPerfData();
	}

	// Reports the operation's performance data to the agent
	private void ReportAppPerfData() {
		if (config == null) {
			AppLog.w("Configuration is null");
			return;
		}

		if (operation == null) {
			AppLog.w("operation is null");
			return;
		}

		Bundle theData = makeAppPerfData(operation);

		if (theData == null) {
			AppLog.w("It can't make AppPerfData");
			return;
		}

		Bundle results = null;

		try {
			AppLog.i("Report AppPerf: " + operation.getOpName() + "(" + operation.getOpId() + ")");
			// Any exception from the provider call, including one raised inside printResult, is
			// caught below, so a failed report ends the task with only a warning.
			results = config.getContext().getContentResolver().call(DiagMonUtil.URI, "report_aperf", "aperf", theData);

			this.printResult(results);
		} catch (Exception e) {
			AppLog.w("Fail to app perf Data");
		}
	}

	private Bundle makeAppPerfData(Operation theOperation) {
		Bundle data = new Bundle();

		try {
			data.putString("sdkVersion", DiagMonUtil.getSdkVersion());
			data.putString("serviceId", config.getServiceId());
			data.putParcelable("theOperation", theOperation);

		} catch (Exception e) {
			// A null return tells ReportAppPerfData to log and skip the provider call.
			data = null;
		}

		return data;
	}

	// Handles a result from the agent
	private void printResult(Bundle _results) {
		try {
			// If the provider returned null, this getString throws, and the catch logs the failure
			// message instead of a result.
			String result = _results.getString("result");
			String cause = _results.getString("cause");

			if (cause == null) {
				AppLog.i("Results : " + result + ", " + operation.getOpName() + "(" + operation.getOpId() + ")");
			}
			else {
				AppLog.i("Results : " + result + ", Cause : " + cause + ", " + operation.getOpName() + "(" + operation.getOpId() + ")");
			}
		}
		catch (Exception e) {
			AppLog.i("Results : Failed, Cause : The result might be null");
			AppLog.w(e.getMessage());
		}
	}
}
