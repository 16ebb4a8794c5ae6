// Stand-in for the launcher core's download provider setting.
package org.caltatia.hmcl.setting;

import org.caltatia.hmcl.download.DownloadProvider;

public final class DownloadProviders {
    private DownloadProviders() {
    }

    /** A new provider each time, so a changed version list file is read. */
    public static DownloadProvider getDownloadProvider() {
        return new DownloadProvider();
    }

    /** A readable sentence for a failed download or install. */
    public static String localizeErrorMessage(Throwable exception) {
        Throwable cause = exception;
        while (cause.getMessage() == null && cause.getCause() != null) cause = cause.getCause();
        return "The installation failed: " + (cause.getMessage() != null ? cause.getMessage() : cause.toString());
    }
}
