package com.hp.esupplies.express;

/**
 * In-app experience the rules engine assigns to this app: no program, or the Express program.
 * Stored in preferences by its name (see LocalPreferenceManager), so renaming a constant
 * breaks reading saved values.
 */
public enum InAppExp {
    NO_PROGRAM,
    EXPRESS;
}
