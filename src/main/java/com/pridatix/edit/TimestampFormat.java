/*
 * Shares one formatter that renders year, month and day digits, an underscore, then hour, minute
 * and second digits.
 */
package com.pridatix.edit;

import java.text.SimpleDateFormat;

/**
 * Timestamp format
 */
@SuppressWarnings({"SpellCheckingInspection", "SimpleDateFormat"})
public class TimestampFormat {
    final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
}
