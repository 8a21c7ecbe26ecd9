package com.mivorio.dev274283.app269762;

/**
 * Told when an activity of an ActivityHistoryModel is chosen; returning true cancels the choice.
 */
interface ChooseListener
{
	boolean onChooseActivity();
}
