package common;

import kotlin.Unit;

/**
 * The value a Java lambda returns for a Kotlin callback typed to return Unit.
 */
public final class ResultUnit {
    public static final Unit INSTANCE = Unit.INSTANCE;
}
