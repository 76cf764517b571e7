package unnamed;

/**
 * Possible visibility values for a signature.
 */
public enum SignatureVisibility {
    /**
     * The signature has no on-page appearance.
     */
    INVISIBLE,
    FIELD_NAME,
    FIELD_RECTANGLE;
}
