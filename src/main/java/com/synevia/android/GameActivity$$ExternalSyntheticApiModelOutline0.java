/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.synevia.android;

public final class GameActivity$$ExternalSyntheticApiModelOutline0 {}
