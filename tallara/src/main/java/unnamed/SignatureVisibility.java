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
    /**
     * The trailing semicolon ends the constant list; no members follow.
     */
    FIELD_RECTANGLE, ;
}
