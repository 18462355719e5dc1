/*
 * Empty model class that declares no fields, constructors or methods.
 */
package com.brinenix.hf.cet.model.my;

public class ClassRoomEntity {
}
