package com.mivorio.dev274283.app269762;

/**
 * Declares no fields or methods, as Constants; no caller asks anything of it.
 */
final class RadioStation
{
}
