/*
 * Stores a screen status integer and a comment-viewer on-air flag in a static ScreenStatusData
 * created alongside the singleton on the first getInstance call. clear replaces the data,
 * returning the flag to false and the status to 0. The setters and isCommentViewerOnAir all act on
 * that shared object.
 */
package com.ralverio.companionutil;

/** @hide */
public class CompanionUtilStoreScreenStatus {
    private static CompanionUtilStoreScreenStatus instance = null;
    private static ScreenStatusData data = null;

    /**
     * スクリーン状態保存用データクラス
     */
    static final class ScreenStatusData {

        public ScreenStatusData() {
        }

        public boolean commentViewerOnAir;
        public int status;
    }

    private CompanionUtilStoreScreenStatus() {}

    private static void resetData(boolean force) {
        if (force || data == null) {
            data = new ScreenStatusData();
        }
    }

    public static CompanionUtilStoreScreenStatus getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreScreenStatus();
            resetData(false);
        }
        return instance;
    }

    protected void clear() {
        resetData(true);
    }

    protected boolean isCommentViewerOnAir() {
        return data.commentViewerOnAir;
    }

    protected void setCommentViewerOnAir(boolean commentViewerOnAir) {
        data.commentViewerOnAir = commentViewerOnAir;
    }

    protected void setStatus(int status) {
        data.status = status;
    }
}
