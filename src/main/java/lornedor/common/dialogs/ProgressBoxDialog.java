/*
 * Runs a task on a background thread while showing its progress in a horizontal dialog, and keeps
 * every dialog change on the thread that built the object by routing it through a handler. Show
 * displays the dialog and starts the run event on a new thread, which reports progress with
 * setProgressPos. Reaching the maximum closes the dialog. Close, the back key and the negative
 * button lead to the cancel event, and each close runs the close event before dismissing.
 */
package lornedor.common.dialogs;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

public class ProgressBoxDialog {
    ProgressDialog mProgressDialog;
    ProgressEvent mOnRun, mOnCancel, mOnClose;
    public boolean hasCanceled;
    public static final int MSG_SET_PROGRESS_POS = 5001;
    public static final int MSG_CLOSE_PROGRESS = 5002;
    public static final int MSG_ON_PROGRESS_RUN = 5003;

    /**
     * Callback that, once passed to a ProgressBoxDialog constructor, receives that dialog and its
     * optional user object when run.
     */
    public static abstract class ProgressEvent implements Runnable {
        private final Object user;
        /**
         * Set by the ProgressBoxDialog constructor; stays null for an event never passed to one.
         */
        private ProgressBoxDialog mDialog;

        public ProgressEvent() {
            this.user = null;
        }

        public ProgressEvent(Object user) {
            this.user = user;
        }

        public abstract void run(Object user, ProgressBoxDialog progressBox);

        @Override
        public void run() {
            run(user, mDialog);
        }
    }

    public ProgressBoxDialog(Context context, String sMessage, String sTitle, ProgressEvent OnRun,
                             ProgressEvent OnCancel, ProgressEvent OnClose) {
        mProgressDialog = new ProgressDialog(context);
        if (OnRun != null) OnRun.mDialog = this;
        if (OnCancel != null) OnCancel.mDialog = this;
        if (OnClose != null) OnClose.mDialog = this;
        mOnClose = OnClose;
        mOnCancel = OnCancel;
        mOnRun = OnRun;
        // The maximum of 100 makes setProgressPos positions percentages, and the handler treats
        // reaching it as completion.
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(0);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle(sTitle);
        mProgressDialog.setMessage(sMessage);
        mProgressDialog.setIcon(android.R.drawable.btn_star);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // The dialog is cancelable and gets a negative button only when a cancel event exists;
        // the back key runs the cancel event like the button.
        if (OnCancel != null) {
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    mEventHandler.post(mOnCancel);
                }
            });
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        if (mOnCancel != null) mEventHandler.post(mOnCancel);
                    }
                }
            });
        } else {
            mProgressDialog.setCancelable(false);
        }
    }

    /**
     * Built in a field initializer, so it binds to the looper of the thread constructing the
     * dialog, and all its cases run on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mEventHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_PROGRESS_POS:
                    mProgressDialog.setProgress(msg.arg1);
                    // Example: setProgressPos(100) sets progress to 100, which equals the maximum,
                    // so a showing dialog is closed.
                    if (mProgressDialog.getProgress() >= mProgressDialog.getMax()) {
                        if (mProgressDialog.isShowing()) DoClose();
                    }
                    break;
                case MSG_CLOSE_PROGRESS:
                    if (mProgressDialog.isShowing()) {
                        // Closing before the maximum counts as a cancel, so the cancel event runs
                        // on this thread before the close event.
                        if (mProgressDialog.getProgress() < mProgressDialog.getMax()) {
                            if (mOnCancel != null) {
                                mOnCancel.run();
                                DoClose();
                            }
                        } else {
                            DoClose();
                        }
                    }
                    break;
                case MSG_ON_PROGRESS_RUN:
                    mProgressDialog.show();
                    // The run event gets its own thread so this thread stays free to apply the
                    // progress messages it sends.
                    if (mOnRun != null) new Thread(mOnRun).start();
                    break;
            }
        }
    };

    public void Show() {
        mEventHandler.post(new Runnable() {
            public void run() {
                Message msg = mEventHandler.obtainMessage(MSG_ON_PROGRESS_RUN, null);
                mEventHandler.sendMessage(msg);
            }
        });
    }

    private void DoClose() {
        // The close event runs while the dialog is still showing, before dismissal.
        if (mOnClose != null) mOnClose.run();
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

    /**
     * Only queues a message, so the worker thread can call it; the handler applies the position
     * later.
     */
    public void setProgressPos(int nPos) {
        Message msg = mEventHandler.obtainMessage(MSG_SET_PROGRESS_POS, null);
        msg.arg1 = nPos;
        mEventHandler.sendMessage(msg);
    }

    public int getProgressPos() {
        // Read directly rather than through the handler, so it can lag positions still queued.
        if (mProgressDialog != null) return mProgressDialog.getProgress(); else return 0;
    }


    /**
     * Returns false without closing when there is no cancel event; true only means the request was
     * queued.
     */
    public boolean Close() {
        if (mProgressDialog == null || mOnCancel == null) return false;
        Message msg = mEventHandler.obtainMessage(MSG_CLOSE_PROGRESS, null);
        mEventHandler.sendMessage(msg);
        return true;
    }

}
