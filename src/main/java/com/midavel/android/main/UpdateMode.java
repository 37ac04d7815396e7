/*
 * Selects how refreshRecords gets records; only UPDATE_FROM_WEB changes its path, by skipping the
 * saved file.
 */
package com.midavel.android.main;

// 更新模式
enum UpdateMode {
	UPDATE_AUTO,
	UPDATE_FROM_FILE,
	UPDATE_FROM_WEB
}
