/*
 * An IllegalStateException with a fixed message saying that sync resumes once the editor is
 * closed.
 */
package com.example.calendarapp.core.data.sync

class SyncApplyDeferredException : IllegalStateException("Синхронизация продолжится после закрытия редактора.")
