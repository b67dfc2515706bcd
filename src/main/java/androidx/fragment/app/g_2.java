package androidx.fragment.app;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.oscar.flix.R;

/**
 * App callbacks of the parental PIN (the minifier put them in this package).
 * Kind 0: a PIN was saved (c): a = Context, b = dialog to close, c = Runnable run on success.
 * Kind 7: the unlock prompt of a locked group was cancelled (run): a = FilmsActivity, b = request
 * token, c = the group, d = Runnable run when access is denied.
 */
public final class g_2 implements Runnable {
    public final int kind;
    public final Object a;
    public final Object b;
    public final Object c;
    public final Object d;

    public g_2(int kind, Object a, Object b, Object c, Object d) {
        this.kind = kind;
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    @Override
    public void run() {
        if (kind == 7) {
            FilmsActivity activity = (FilmsActivity) a;
            GroupEntity group = (GroupEntity) c;
            // A newer request for another group makes this answer stale.
            if (activity.isChangedSince((Long) b, group.getId())) {
                return;
            }
            activity.showLockedGroup(group);
            ((Runnable) d).run();
        }
    }

    /** Result of a PIN save. */
    public void c(boolean success) {
        Context context = (Context) a;
        if (!success) {
            Toast.makeText(context, context.getString(R.string.error_pin_generic), Toast.LENGTH_LONG).show();
            return;
        }
        if (b instanceof DialogInterface) {
            ((DialogInterface) b).dismiss();
        }
        if (c instanceof Runnable) {
            ((Runnable) c).run();
        }
    }
}
