/*
 * Holds an update flag that the constructor always sets to true, so any two instances compare
 * equal. toString also reports an updateChannel field as a constant false.
 */
package app.ui;

public final class ChannelUpdatePayload {
    public final boolean updateProgram;

    public ChannelUpdatePayload() {
        this.updateProgram = true;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ChannelUpdatePayload)) {
            return false;
        }
        ChannelUpdatePayload payload = (ChannelUpdatePayload) other;
        return this.updateProgram == payload.updateProgram;
    }

    @Override
    public final int hashCode() {
        // The hash is 31 times the flag's hash plus the hash of false. With the flag true, that is
        // 1231*31 + 1237 = 39398.
        int hash = Boolean.hashCode(this.updateProgram) * 31;
        return Boolean.hashCode(false) + hash;
    }

    @Override
    public final String toString() {
        return "ChannelUpdatePayload(updateProgram=" + this.updateProgram + ", updateChannel=false)";
    }
}
