package unnamed;

import android.content.DialogInterface;

final class PopupButtonListener implements DialogInterface.OnClickListener {
    private AdLoadTask task;
    private final UrlOpener opener;
    private final String url;

    PopupButtonListener(AdLoadTask task, UrlOpener opener, String url) {
        this.task = task;
        this.opener = opener;
        this.url = url;
    }
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.opener.openUrl(this.url, task.request.activity);
    }
}
