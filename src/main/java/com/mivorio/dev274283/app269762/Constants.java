/*
 * Declares an empty final class with no members.
 */
package com.mivorio.dev274283.app269762;

public final class Constants
{
}
