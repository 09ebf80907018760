/*
 * Mutable food particle with position, velocity, amount and radius, copied field by field and
 * parcelled as six floats.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Food implements Parcelable, Serializable
{
	public float positionX, positionY;
	public float velocityX, velocityY;
	public float amount;

	public float radius;

	public Food() {
	}

	/**
	 * Reads in the same order writeToParcel writes, with radius before amount; the two must stay
	 * in step or values land in the wrong fields.
	 */
	public Food( Parcel in ) {
		positionX = in.readFloat();
		positionY = in.readFloat();
		velocityX = in.readFloat();
		velocityY = in.readFloat();
		radius = in.readFloat();
		amount = in.readFloat();
	}

	/**
	 * Copies all six fields into this existing instance instead of allocating a new one.
	 */
	public void copyFrom( Food other ) {
		positionX = other.positionX; 
		positionY = other.positionY; 
		velocityX = other.velocityX; 
		velocityY = other.velocityY; 
		radius = other.radius; 
		amount = other.amount; 
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags ) {
		dest.writeFloat ( positionX );
		dest.writeFloat ( positionY );
		dest.writeFloat ( velocityX );
		dest.writeFloat ( velocityY );
		dest.writeFloat ( radius );
		dest.writeFloat ( amount );
	}

	public static final ParcelCreator CREATOR = new ParcelCreator(6);
}
