// Stands in for the host platform's OutErrorCode, the error code a failed hook response carries.
// Loom only passes it along, so it holds nothing of its own here.
package com.zalmevel.common.base.errorcode.domain;

import java.io.Serializable;

public class OutErrorCode implements Serializable {
}
