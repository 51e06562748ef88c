package com.microsoft.azure.spatialanchors.jni;

public final class R {
  private R() {
  }

  public static final class id {
    public static final int __arcore_cancelButton = 2131361806;
    public static final int __arcore_continueButton = 2131361807;
    public static final int __arcore_messageText = 2131361808;

    private id() {
    }
  }

  public static final class layout {
    public static final int __arcore_education = 2131558400;

    private layout() {
    }
  }

  public static final class raw {
    public static final int keep_arcore = 2131820550;

    private raw() {
    }
  }

  public static final class string {
    public static final int __arcore_cancel = 2131886084;
    public static final int __arcore_continue = 2131886085;
    public static final int __arcore_install_app = 2131886086;
    public static final int __arcore_install_feature = 2131886087;
    public static final int __arcore_installing = 2131886088;

    private string() {
    }
  }
}
