package app.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** computeIfAbsent factory: a new empty list for a missing key (kind names the caller). */
public final class ListFactory implements Function<Object, List> {
    public final int kind;

    public ListFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public List apply(Object key) {
        return new ArrayList();
    }
}
