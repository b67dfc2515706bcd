package androidx.media3.exoplayer.dash.offline;

import java.util.concurrent.Executor;

public final class a_2 implements Executor {
    // 0 runs the command directly, anything else hands it to the background executor.
    public final int mode;

    public a_2(int mode) {
        this.mode = mode;
    }

    @Override
    public final void execute(Runnable command) {
        switch (this.mode) {
            case 0:
                // Runs synchronously on the caller's thread, so exceptions thrown by the command
                // reach the caller.
                command.run();
                return;
            default:
                androidx.arch.core.executor.ArchTaskExecutor.getInstance().executeOnDiskIO(command);
                return;
        }
    }
}
