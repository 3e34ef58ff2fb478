/*
 * Enumerates three row kinds, HEADER, TASK and COMPLETED, with no behavior attached.
 */
package com.obmefen.momsays;

enum RowType
{
    HEADER,
    TASK,
    COMPLETED
}
