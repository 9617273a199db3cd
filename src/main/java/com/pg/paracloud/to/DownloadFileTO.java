/*
 * Declares an empty transfer type with no fields or methods.
 */
package com.pg.paracloud.to;

public class DownloadFileTO {
}
