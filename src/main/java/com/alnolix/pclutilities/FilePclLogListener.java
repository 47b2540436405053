package com.alnolix.pclutilities;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base of the listeners that write into the log path. remove() marks the listener removed, and
 * load(), called before each event, brings it back.
 */
abstract class FilePclLogListener extends PclLog.Listener {
    protected final AtomicReference<String> mPath = new AtomicReference<>(null);
    protected final AtomicBoolean mRemoved = new AtomicBoolean(false);

    /**
     * @param path the log path
     * @return current instance for chaining
     */
    FilePclLogListener setPath(String path) {
        mPath.set(path);
        return this;
    }

    @Override
    void load() {
        mRemoved.set(false);
    }

    @Override
    void remove() {
        mRemoved.set(true);
    }
}
