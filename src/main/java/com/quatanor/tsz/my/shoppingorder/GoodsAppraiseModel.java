/*
 * Serializable type for a goods appraisal that declares no fields.
 */
package com.quatanor.tsz.my.shoppingorder;

import java.io.Serializable;

public class GoodsAppraiseModel implements Serializable{

}
