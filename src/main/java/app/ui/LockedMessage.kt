/*
 * A guide state that carries only a message; it compares and hashes by that message alone.
 */
package app.ui

class LockedMessage(val message: String) : android.support.v4.media.session.GuideState() {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is LockedMessage) {
            return false
        }
        // Two instances with equal text are equal.
        return message == other.message
    }

    override fun hashCode(): Int = message.hashCode()

    override fun toString(): String = "Locked(message=$message)"
}
