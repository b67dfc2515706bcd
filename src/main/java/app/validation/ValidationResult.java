package app.validation;

/** Outcome of checking a typed value: valid with the value to use, or the message to show. */
public final class ValidationResult {
    public final boolean valid;
    public final Object value;
    public final Object error;

    private ValidationResult(boolean valid, Object value, Object error) {
        this.valid = valid;
        this.value = value;
        this.error = error;
    }

    public static ValidationResult ok(Object value) {
        return new ValidationResult(true, value, null);
    }

    public static ValidationResult failure(String error) {
        return new ValidationResult(false, null, error);
    }
}
