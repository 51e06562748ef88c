package co.miveza.mgcsc.base;

import android.graphics.PointF;
import android.graphics.RectF;

import co.miveza.mgcsc.entities.ObjectResult;
import co.miveza.mgcsc.entities.SuggestionItem;
import co.miveza.mgcsc.utils.LineDetectResult;

import java.util.List;

/**
 * Debug overlay contract: detectors push object, face and line results and their sizes here, and
 * the current suggestion can be read back for drawing.
 */
public interface DebugCanvasViewInterface {
	// 更新 objects 結果
	void updateObjects(List<ObjectResult> objects);

	// 更新 objects 座標偏移
	void updateObjectsOffset(PointF xyOffset, PointF whOffset);

	// 更新 face 結果
	void updateFaces(List<RectF> objects);

	// 更新 line detector 結果
	void updateLineData(LineDetectResult data);

	// 更新 line detector size
	void updateLineSize(int w, int h);

	// 更新 src size
	void updateSrcSize(int w, int h);

	// 取得目前的 suggestion
	SuggestionItem getSuggestion();

	// 更新 suggestion 給 canvas 顯示
	void updateSuggestion(SuggestionItem suggestion);

	// 延遲執行 callback
	boolean postDelayed(Runnable action, long delayMillis);
}
