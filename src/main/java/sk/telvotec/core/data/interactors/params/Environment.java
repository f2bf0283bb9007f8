/*
 * Four environments whose getValue string matches the constant name; the string is a separate
 * literal, so renaming a constant leaves it unchanged.
 */
package sk.telvotec.core.data.interactors.params;

import org.jetbrains.annotations.NotNull;

public enum Environment {
    PLAUT_DEV("PLAUT_DEV"),
    PLAUT_TEST("PLAUT_TEST"),
    MINV_TEST("MINV_TEST"),
    MINV_PROD("MINV_PROD");

    @NotNull
    private final String value;

    Environment(String value) {
        this.value = value;
    }

    @NotNull
    public final String getValue() {
        return value;
    }
}
