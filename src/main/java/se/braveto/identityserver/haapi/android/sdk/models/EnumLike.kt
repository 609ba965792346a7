package se.braveto.identityserver.haapi.android.sdk.models

/**
 * A closed set of values identified by their wire string.
 */
interface EnumLike {
    val discriminator: String
}
