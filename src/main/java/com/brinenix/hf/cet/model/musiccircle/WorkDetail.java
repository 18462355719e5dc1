/*
 * Empty model class with no fields or methods beyond the default constructor.
 */
package com.brinenix.hf.cet.model.musiccircle;

public class WorkDetail {
}
