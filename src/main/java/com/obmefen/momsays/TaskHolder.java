/*
 * Mutable wrapper around one TaskDAO reference, which is null until assigned.
 */
package com.obmefen.momsays;

import com.obmefen.momsays.db.dao.TaskDAO;

public class TaskHolder
{
	public TaskDAO task;
}
