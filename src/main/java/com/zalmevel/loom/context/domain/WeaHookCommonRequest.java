/*
 * Empty subtype of WeaHookRequest that adds no fields or behaviour.
 */
package com.zalmevel.loom.context.domain;

public class WeaHookCommonRequest extends WeaHookRequest {


}
