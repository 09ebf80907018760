/*
 * Holds the full state of one simulated cell: position and motion, nutrient and mass values, 20
 * adhesin link slots with matching sort keys, per-node force arrays, and its list of genes with
 * the index of the one in use. Gene outputs are read through getGeneValue and computeSignal, which
 * pick an input state from effectValues or a derived quantity and map the result into a range.
 * copyFrom moves state from one cell to another. writeTo and readFrom move it to and from an
 * object stream, sharing one field order behind a leading version number. writeToParcel and the
 * Parcel constructor share a shorter order with no version.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Random;

import lombok.SneakyThrows;

public class Cell implements Parcelable {
	/**
	 * Four components; writeTo and readFrom keep only the first three, so after readFrom alpha is
	 * whatever this cell already held, while the parcel path carries all four.
	 */
	public final float[] colorRgba;
	public double positionX, positionY, headingAngle, velocityY;
	public double linearVelocityY, linearVelocityX, carbon, sulfur;
	public double nitrogenReserve;
	public double cellMass, ageHours, cellRadius;
	public int linkCount;
	public boolean isMirrored;
	public double energy, mass, volume;
	public double storedLevel;
	public int currentGeneIndex;
	public boolean inert;
	public int mutationTotal, telomeresLeft;
	public double damage;
	/**
	 * Fixed 20 slots filled by the constructor; copyFrom and writeTo always handle all 20, used or
	 * not.
	 */
	public final AdhesinLink[] adhesins = new AdhesinLink[20];
	public final float[] gridValues = new float[16];
	/**
	 * copyFrom copies only bonds[0] up to bonds[adhesinCount - 1]; this count is neither streamed
	 * nor parcelled.
	 */
	public int adhesinCount;
	public final boolean[] bondFlags = new boolean[6];
	/**
	 * Transient and never streamed; entries past adhesinCount keep their previous values after
	 * copyFrom.
	 */
	public transient final SortKey[] bonds = new SortKey[20];
	public final float[] coefficients = new float[6];
	public final float[] nodeForcesX = new float[16];
	public final float[] nodeForcesY = new float[16];
	public final float[] nodeMotionX = new float[16];
	public final float[] nodeMotionY = new float[16];
	public final float[] nodeOffsets = new float[16];
	public final byte[] markerBytes = new byte[16];
	public final int[] partnerIds = new int[16];
	public final int[] bondTimes = new int[16];
	public float displayScale;
	public int ploidy, mutationCount, cycle;
	public boolean needsUpdate;
	public transient boolean flagged, removed, hasDivided;
	public Gene[] genes = SaveBundles.newGenes(1);
	/**
	 * effectValues has 32 entries but only indices 0 to 10 are streamed, as are wobbleValues 0 to
	 * 10; getGeneValue reads effectValues[typeCode + time], so a typeCode below 16 plus time must
	 * stay under 32.
	 */
	public final float[] effectValues, spareValues, wobbleValues;
	public float lipidStore;
	public float radius;
	public double proteinPool;
	public int generation;
	public int colorIndex;
	public float toxinLevel, offsetY, offsetZ, tiltX, tiltY, tiltZ;
	public float swellAmount, shrinkAmount;

	/**
	 * Neither streamed nor touched by copyFrom.
	 */
	public transient double stress, pressure;
	/**
	 * Copied by copyFrom; readFrom sets it to a random step from 0 to 14.
	 */
	public transient int cycleStep = 0;
	public transient int frame;
	public int lifeStage;
	public double liftLevel = 0, contractionLevel = 0, bendLevel = 0;
	/**
	 * Not persisted: the parent's index during the step the cell was born in (-1 otherwise), the
	 * pick state set by the injector angle editor, and the myocyte swell of the last step.
	 */
	public transient int parentIndex = -1, selectionState;
	public transient double swellLevel;
	public float signalLevel;

	/**
	 * Square root of 0.00018, about 0.0134.
	 */
	public static final double DIFFUSION_STEP = Math.sqrt(0.00017999999999999998);
	public static final ParcelCreator CREATOR = new ParcelCreator(4);

	/**
	 * Allocates the arrays and fills all 20 bond and adhesin slots, then calls reset with the
	 * shared random source, so each new cell starts with a random signalLevel and random
	 * coefficients.
	 */
	public Cell() {
		colorRgba = new float[4];
		effectValues = new float[32];
		spareValues = new float[16];
		wobbleValues = new float[16];
		swellAmount = 0;
		shrinkAmount = 0;

		cycleStep = 0;
		linkCount = 0;
		for (int i = 0; i < 20; ++i) {
			bonds[i] = new SortKey();
			adhesins[i] = new AdhesinLink();
		}
		liftLevel = 0;
		contractionLevel = 0;
		bendLevel = 0;
		mutationTotal = 0;
		mutationCount = 0;
		reset(app.graphics.SymmetricRandom.instance);
	}

	/**
	 * Deep-copies another cell's persistent state element by element into this cell's own arrays.
	 * Genes are reallocated only when the counts differ, then copied one by one, and the gene
	 * index is clamped to the new count. Transient stress, pressure, frame, parentIndex,
	 * selectionState and swellLevel are left as they were, while the transient flags hasDivided,
	 * removed and flagged are copied.
	 */
	final public void copyFrom(Cell other) {
		this.positionX = other.positionX;
		this.positionY = other.positionY;
		this.linearVelocityY = other.linearVelocityY;
		this.linearVelocityX = other.linearVelocityX;
		this.headingAngle = other.headingAngle;
		this.carbon = other.carbon;
		this.velocityY = other.velocityY;
		this.sulfur = other.sulfur;
		this.displayScale = other.displayScale;
		this.signalLevel = other.signalLevel;
		System.arraycopy(other.coefficients, 0, this.coefficients, 0, this.coefficients.length);
		System.arraycopy(other.bondFlags, 0, this.bondFlags, 0, this.bondFlags.length);
		System.arraycopy(other.gridValues, 0, this.gridValues, 0, this.gridValues.length);
		System.arraycopy(other.nodeForcesX, 0, this.nodeForcesX, 0, this.nodeForcesX.length);
		System.arraycopy(other.nodeForcesY, 0, this.nodeForcesY, 0, this.nodeForcesY.length);
		System.arraycopy(other.nodeMotionX, 0, this.nodeMotionX, 0, this.nodeMotionX.length);
		System.arraycopy(other.nodeMotionY, 0, this.nodeMotionY, 0, this.nodeMotionY.length);
		System.arraycopy(other.nodeOffsets, 0, this.nodeOffsets, 0, this.nodeOffsets.length);
		System.arraycopy(other.markerBytes, 0, this.markerBytes, 0, this.markerBytes.length);
		System.arraycopy(other.partnerIds, 0, this.partnerIds, 0, this.partnerIds.length);
		System.arraycopy(other.bondTimes, 0, this.bondTimes, 0, this.bondTimes.length);

		this.proteinPool = other.proteinPool;
		this.generation = other.generation;
		this.cellRadius = other.cellRadius;
		this.cellMass = other.cellMass;
		this.ageHours = other.ageHours;
		for (int i = 0; i < 20; ++i) {
			this.adhesins[i].copyFrom(other.adhesins[i]);
		}
		this.linkCount = other.linkCount;
		for (int i = 0; i < 4; ++i) colorRgba[i] = other.colorRgba[i];
		this.isMirrored = other.isMirrored;
		if (this.genes.length != other.genes.length) this.genes = SaveBundles.newGenes(other.genes.length);
		for (int i = 0; i < this.genes.length; ++i) this.genes[i].copyFrom(other.genes[i]);
		this.currentGeneIndex = SaveBundles.clampIndex(other.currentGeneIndex, this.genes.length);
		this.cellTag = other.cellTag;
		this.eventArg = other.eventArg;
		this.cycleStep = other.cycleStep;
		this.liftLevel = other.liftLevel;
		this.contractionLevel = other.contractionLevel;
		this.bendLevel = other.bendLevel;
		this.nitrogenReserve = other.nitrogenReserve;
		this.adhesinCount = other.adhesinCount;
		// Only the first adhesinCount sort keys are copied; the loop indexes other.bonds, so
		// adhesinCount must be at most 20.
		for (int i = 0; i < this.adhesinCount; ++i) {
			this.bonds[i].valueA = other.bonds[i].valueA;
			this.bonds[i].valueC = other.bonds[i].valueC;
			this.bonds[i].valueB = other.bonds[i].valueB;
			this.bonds[i].valueD = other.bonds[i].valueD;
			this.bonds[i].rank = other.bonds[i].rank;
			this.bonds[i].closed = other.bonds[i].closed;
			this.bonds[i].flagged = other.bonds[i].flagged;
		}
		this.inert = other.inert;
		for (int i = 0; i < 4; ++i) {
			this.effectValues[i] = other.effectValues[i];
			this.wobbleValues[i] = other.wobbleValues[i];
		}
		this.needsUpdate = other.needsUpdate;
		this.toxinLevel = other.toxinLevel;
		this.offsetY = other.offsetY;
		this.offsetZ = other.offsetZ;
		this.tiltX = other.tiltX;
		this.tiltY = other.tiltY;
		this.tiltZ = other.tiltZ;
		this.hasDivided = other.hasDivided;
		this.removed = other.removed;
		this.flagged = other.flagged;
		this.lipidStore = other.lipidStore;
		this.swellAmount = other.swellAmount;
		this.shrinkAmount = other.shrinkAmount;
		this.energy = other.energy;
		this.mass = other.mass;
		this.volume = other.volume;
		this.mutationTotal = other.mutationTotal;
		this.telomeresLeft = other.telomeresLeft;
		this.damage = other.damage;

		this.mutationCount = other.mutationCount;
		System.arraycopy(other.effectValues, 0, this.effectValues, 0, this.effectValues.length);
		System.arraycopy(other.spareValues, 0, this.spareValues, 0, this.spareValues.length);
		System.arraycopy(other.wobbleValues, 0, this.wobbleValues, 0, this.wobbleValues.length);
	}

	/**
	 * Reads parameter index of the current gene: posY is the base value, and a nonzero subtypeCode
	 * lets an input state modify it. The result is clamped to -1..1 and mapped linearly onto
	 * Gene.floatMins[index]..Gene.floatMaxs[index]; with min 0 and max 10, a value of 0 gives 5
	 * and -1 gives 0.
	 */
	final public float getGeneValue(int index, int time) {
		float geneValue = genes[currentGeneIndex].segments[index].posY;
		final SpatialRecord effect = genes[currentGeneIndex].segments[index];
		short reaction = effect.subtypeCode;
		if (reaction != 0) {
			float state = 0;
			float reactionData = effect.posZ;
			// A typeCode below 16 reads a stored effect value shifted by time; codes 16 to 20
			// derive a state from the cell, and any other code leaves state at 0.
			if (effect.typeCode < 16) {
				state = effectValues[effect.typeCode + time];
			} else
				switch (effect.typeCode) {
					case 16:
						// Sugar normalised by 0.36; for example cellMass 0.36 gives state 1.
						state = (float) (cellMass / (0.09 * 4));
						break;
					case 17:
						// ageHours divided by 240; 120 hours gives 0.5.
						state = (float) (ageHours * 0.004166666666666667);
						break;
					case 18:
						state = (float) nitrogenReserve;
						break;
					case 19:
						// Links as a share of the 20 slots; 10 links give 0.5.
						state = linkCount / 20f;
						break;
					case 20:
						state = signalLevel;
						break;
				}
			// Subtype 3 replaces the value with a sine scaled by posX, subtype 1 adds state times
			// posX, and any other nonzero subtype replaces it with posX only while state is below
			// the threshold posZ.
			if (reaction == 3) {
				geneValue = (float) Math.sin(state * reactionData - geneValue) * effect.posX;
			} else if (reaction == 1) {
				geneValue += state * effect.posX;
			} else {
				if (state < reactionData) {
					geneValue = effect.posX;
				}
			}
		}
		geneValue = geneValue < -1 ? -1 : geneValue;
		geneValue = geneValue > 1 ? 1 : geneValue;
		// Example: geneValue 0.5 with range 2..6 gives 4 * 0.75 + 2 = 5.
		return (Gene.floatMaxs[index] - Gene.floatMins[index]) * (geneValue + 1) * 0.5f + Gene.floatMins[index];
	}

	/**
	 * Output of segment 5 of the current gene, clamped to -1..1 for nonzero subtypes; subtype 0
	 * returns getGeneValue(5, 0), which lies in Gene.floatMins[5]..Gene.floatMaxs[5] instead.
	 */
	public final float computeSignal() {//-1 to 1
		float signal = 0;
		final SpatialRecord effect = genes[currentGeneIndex].segments[5];
		short reaction = effect.subtypeCode;
		if (reaction == 0) {
			return getGeneValue(5, 0);
		}
		float state = 0;
		float reactionParam = effect.posX / 8f;
		float reactionData = effect.posZ;
		// Unlike getGeneValue, the effect index here has no time offset.
		if (effect.typeCode < 16) {
			state = effectValues[effect.typeCode];
		} else
			switch (effect.typeCode) {
				case 16:
					state = (float) (cellMass / (0.09 * 4));
					break;
				case 17:
					state = (float) (ageHours * 0.004166666666666667);
					break;
				case 18:
					state = (float) nitrogenReserve;
					break;
				case 19:
					state = linkCount / 20f;
					break;
				case 20:
					state = signalLevel;
					break;
			}
		// Sine of state times posZ, phase-shifted by posY and scaled by posX / 8.
		if (reaction == 3) {
			signal = (float) Math.sin(state * reactionData - effect.posY);
			signal *= reactionParam;
		} else if (reaction == 1) {
			// Dividing by 0.25 makes the slope posX / 2; with posX 1, posY 0 and state 0.5 the
			// signal is 0.25.
			reactionParam /= 0.25f;
			signal = effect.posY;
			signal += reactionParam * state;
		} else {
			// Threshold switch: posX while state is below posZ, posY at or above it.
			signal = state < reactionData ? effect.posX : effect.posY;
		}
		signal = signal < -1 ? -1 : signal;
		signal = signal > 1 ? 1 : signal;
		return Math.min(1, Math.max(-1, signal));
	}

	public final Gene getCurrentGene() {
		return genes[currentGeneIndex];
	}

	public final float getGeneFloat(int index) {
		return genes[currentGeneIndex].floatParams[index];
	}

	public final int getGeneInt(int index) {
		return genes[currentGeneIndex].intParams[index];
	}

	final public double getSurfaceArea() {
		return switch (getCurrentGene().type) {
			// For LIPOCYTE this is (cellMass + lipidStore) / 6; cellMass 5 with lipidStore 1 gives 1.
			case LIPOCYTE -> (cellMass + lipidStore) * 0.36 / 2.16;
			default -> cellMass;
		};
	}

	/**
	 * Randomises signalLevel and the six coefficients, clears bondFlags, and zeroes or refills the
	 * node arrays so nothing from an earlier use of this object remains; position, mass and genes
	 * are untouched.
	 */
	public final void reset(Random random) {
		signalLevel = random.nextFloat();
		for (int i = 0; i < coefficients.length; ++i) {
			coefficients[i] = random.nextFloat();
			bondFlags[i] = false;
		}
		Arrays.fill(nodeForcesX, 0);
		Arrays.fill(nodeForcesY, 0);
		Arrays.fill(nodeMotionX, 0);
		Arrays.fill(nodeMotionY, 0);
		Arrays.fill(nodeOffsets, 0);
		Arrays.fill(markerBytes, (byte) 0);
		Arrays.fill(partnerIds, -1);
		Arrays.fill(bondTimes, Integer.MAX_VALUE);
	}

	/**
	 * Writes fields in the order readFrom reads them at the highest version it accepts. A field
	 * added here must be read there at the same point, behind a version check, or every later
	 * field shifts.
	 */
	public final void writeTo(ObjectOutputStream stream) throws IOException {
		// Format version that readFrom checks; it accepts 2 up to this value.
		stream.writeInt(3088);
		stream.writeDouble(positionX);
		stream.writeDouble(positionY);
		stream.writeDouble(headingAngle);
		stream.writeDouble(velocityY);
		stream.writeDouble(linearVelocityY);
		stream.writeDouble(linearVelocityX);
		stream.writeDouble(carbon);
		stream.writeDouble(sulfur);
		stream.writeDouble(cellRadius);
		stream.writeDouble(cellMass);
		stream.writeDouble(ageHours);
		// Link count written ahead of the records; readFrom keeps up to 20 and reads and drops any
		// beyond that.
		stream.writeInt(20);
		for (int i = 0; i < 20; ++i) {
			stream.writeInt(adhesins[i].partnerIndex);
			stream.writeDouble(adhesins[i].anchorX);
			stream.writeDouble(adhesins[i].anchorY);

			stream.writeBoolean(adhesins[i].active);
			stream.writeDouble(adhesins[i].partnerAnchorX);
			stream.writeDouble(adhesins[i].partnerAnchorY);
			stream.writeFloat(adhesins[i].strength);
			stream.writeFloat(adhesins[i].damping);
		}
		stream.writeInt(linkCount);
		stream.writeBoolean(isMirrored);
		// Only red, green and blue are written.
		stream.writeFloat(colorRgba[0]);
		stream.writeFloat(colorRgba[1]);
		stream.writeFloat(colorRgba[2]);
		stream.writeInt(genes.length);
		for (int i = 0; i < genes.length; ++i) {
			genes[i].writeTo(stream);
		}
		stream.writeInt(currentGeneIndex);
		stream.writeInt(cellTag);
		stream.writeInt(eventArg);
		stream.writeDouble(liftLevel);
		stream.writeDouble(contractionLevel);
		stream.writeDouble(bendLevel);
		stream.writeDouble(nitrogenReserve);
		stream.writeBoolean(inert);
		for (int i = 0; i < 4; ++i) {
			stream.writeFloat(effectValues[i]);
			stream.writeFloat(wobbleValues[i]);
		}
		stream.writeFloat(toxinLevel);
		stream.writeFloat(offsetY);
		stream.writeFloat(offsetZ);
		stream.writeFloat(tiltX);
		stream.writeFloat(tiltY);
		stream.writeFloat(tiltZ);
		stream.writeFloat(lipidStore);
		stream.writeInt(mutationTotal);
		stream.writeInt(telomeresLeft);
		stream.writeDouble(damage);

		stream.writeInt(mutationCount);
		// Indices 4 to 10, seven interleaved pairs, read by readFrom only from version 3055.
		for (int i = 4; i < 11; ++i) {
			stream.writeFloat(effectValues[i]);
			stream.writeFloat(wobbleValues[i]);
		}
		stream.writeFloat(displayScale);
		stream.writeFloat(signalLevel);
		for (float coefficient : coefficients) {
			stream.writeFloat(coefficient);
		}
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(this.positionX);
		dest.writeDouble(this.positionY);
		dest.writeDouble(this.headingAngle);
		dest.writeDouble(this.velocityY);
		dest.writeDouble(this.linearVelocityY);
		dest.writeDouble(this.linearVelocityX);
		dest.writeDouble(this.carbon);
		dest.writeDouble(this.sulfur);
		dest.writeDouble(this.cellRadius);
		dest.writeDouble(this.cellMass);
		dest.writeDouble(this.ageHours);
		for (int i = 0; i < 20; ++i) {
			dest.writeParcelable(this.adhesins[i], 0);
		}
		dest.writeInt(this.linkCount);
		dest.writeByte((byte) (this.isMirrored ? 1 : 0));
		dest.writeFloatArray(this.colorRgba);
		dest.writeInt(this.genes.length);
		for (int i = 0; i < this.genes.length; ++i) {
			dest.writeParcelable(this.genes[i], 0);
		}
		dest.writeInt(this.currentGeneIndex);
		dest.writeInt(this.cellTag);
		dest.writeInt(this.eventArg);
		dest.writeDouble(this.liftLevel);
		dest.writeDouble(this.contractionLevel);
		dest.writeDouble(this.bendLevel);
		dest.writeDouble(this.nitrogenReserve);
		dest.writeByte((byte) (this.inert ? 1 : 0));
		for (int i = 0; i < 4; ++i) {
			dest.writeFloat(this.effectValues[i]);
			dest.writeFloat(this.wobbleValues[i]);
		}
		dest.writeFloat(this.toxinLevel);
		dest.writeFloat(this.offsetY);
		dest.writeFloat(this.offsetZ);
		dest.writeFloat(this.tiltX);
		dest.writeFloat(this.tiltY);
		dest.writeFloat(this.tiltZ);
		dest.writeFloat(this.lipidStore);
		dest.writeInt(this.mutationTotal);
		dest.writeInt(this.telomeresLeft);
		dest.writeDouble(this.damage);
		dest.writeFloat(this.signalLevel);
		dest.writeFloatArray(this.coefficients);
	}

	/**
	 * Rebuilds a cell in writeToParcel's order. Unlike the no-argument constructor it does not
	 * call reset, and adhesins and genes come from the parcel instead of fresh objects.
	 */
	public Cell(Parcel in) {
		colorRgba = new float[4];
		effectValues = new float[32];
		spareValues = new float[16];
		wobbleValues = new float[16];
		for (int i = 0; i < 20; ++i) {
			bonds[i] = new SortKey();
		}
		this.positionX = in.readDouble();
		this.positionY = in.readDouble();
		this.headingAngle = in.readDouble();
		this.velocityY = in.readDouble();
		this.linearVelocityY = in.readDouble();
		this.linearVelocityX = in.readDouble();
		this.carbon = in.readDouble();
		this.sulfur = in.readDouble();
		// The parcel carries no displayScale, so it is derived from velocityY, as readFrom does
		// for older files.
		this.displayScale = (float) this.velocityY;
		this.cellRadius = in.readDouble();
		this.cellMass = in.readDouble();
		this.ageHours = in.readDouble();
		for (int i = 0; i < 20; ++i) {
			adhesins[i] = in.readParcelable(AdhesinLink.class.getClassLoader());
		}
		this.linkCount = in.readInt();
		this.isMirrored = in.readByte() != 0;
		in.readFloatArray(this.colorRgba);
		// The count read here sizes the gene array, whose entries are then replaced by the
		// parcelled genes.
		this.genes = SaveBundles.newGenes((in.readInt()));
		for (int i = 0; i < this.genes.length; ++i) {
			this.genes[i] = in.readParcelable(Gene.class.getClassLoader());
		}
		this.currentGeneIndex = SaveBundles.clampIndex(in.readInt(), this.genes.length);
		this.cellTag = in.readInt();
		this.eventArg = in.readInt();
		this.liftLevel = in.readDouble();
		this.contractionLevel = in.readDouble();
		this.bendLevel = in.readDouble();
		this.nitrogenReserve = in.readDouble();
		this.inert = in.readByte() != 0;
		for (int i = 0; i < 4; ++i) {
			this.effectValues[i] = in.readFloat();
			this.wobbleValues[i] = in.readFloat();
		}
		this.toxinLevel = in.readFloat();
		this.offsetY = in.readFloat();
		this.offsetZ = in.readFloat();
		this.tiltX = in.readFloat();
		this.tiltY = in.readFloat();
		this.tiltZ = in.readFloat();
		this.lipidStore = in.readFloat();
		this.mutationTotal = in.readInt();
		this.telomeresLeft = in.readInt();
		this.damage = in.readDouble();
		this.signalLevel = in.readFloat();
		in.readFloatArray(this.coefficients);
	}

	@SneakyThrows
	public final void readFrom(ObjectInputStream stream) {
		int version = stream.readInt();
		if (version < 2 || version > 3088)
			throw new RuntimeException("bad cell format version " + version);
		positionX = stream.readDouble();
		positionY = stream.readDouble();
		headingAngle = stream.readDouble();
		velocityY = stream.readDouble();
		linearVelocityY = stream.readDouble();
		linearVelocityX = stream.readDouble();
		carbon = stream.readDouble();
		sulfur = stream.readDouble();
		// Default displayScale, overwritten only from version 3058.
		displayScale = (float) velocityY;
		cellRadius = stream.readDouble();
		cellMass = stream.readDouble();
		ageHours = stream.readDouble();
		final int bondsinStore = stream.readInt();
		for (int i = 0; i < Math.min(bondsinStore, 20); ++i) {
			adhesins[i].readFrom(stream, version);
		}
		// Links beyond the capacity are read and discarded
		for (int i = 0; i < bondsinStore - Math.min(bondsinStore, 20); ++i) {
			new AdhesinLink().readFrom(stream, version);
		}
		linkCount = stream.readInt();
		isMirrored = stream.readBoolean();
		colorRgba[0] = stream.readFloat();
		colorRgba[1] = stream.readFloat();
		colorRgba[2] = stream.readFloat();
		// A negative count is treated as 0, and at least one gene is requested.
		int stored = Math.max(0, stream.readInt());
		genes = SaveBundles.newGenes(Math.max(1, stored));
		final int readable = Math.min(stored, genes.length);
		for (int i = 0; i < readable; ++i) {
			genes[i].readFrom(stream, version);
		}
		// Genes beyond the allocated array are read into throwaway objects so the stream stays
		// aligned.
		for (int i = 0; i < stored - readable; ++i) {
			new Gene().readFrom(stream, version);
		}
		// Slots past the stored count become copies of gene 0 without the initial mark; with a
		// stored count of 0, gene 0 is copied onto itself and loses its mark, which the loop below
		// restores.
		for (int i = stored; i < genes.length; ++i) {
			genes[i].copyFrom(genes[0]);
			genes[i].initialMode = false;
		}
		SaveBundles.clampGeneRefs(genes);
		currentGeneIndex = SaveBundles.clampIndex(stream.readInt(), genes.length);
		cellTag = stream.readInt();
		eventArg = stream.readInt();
		liftLevel = stream.readDouble();
		contractionLevel = stream.readDouble();
		bendLevel = stream.readDouble();
		nitrogenReserve = stream.readDouble();

		if (version >= 4) inert = stream.readBoolean();
		cycleStep = app.graphics.SymmetricRandom.instance.nextInt(15);
		float[] wobble = wobbleValues;
		float[] effect = effectValues;
		if (version >= 9) {
			for (int i = 0; i < 4; ++i) {
				effect[i] = stream.readFloat();
				wobble[i] = stream.readFloat();
			}
			toxinLevel = stream.readFloat();
			offsetY = stream.readFloat();
			offsetZ = stream.readFloat();
			tiltX = stream.readFloat();
			tiltY = stream.readFloat();
			tiltZ = version >= 3076 ? stream.readFloat() : 0;
			if (version > 11) lipidStore = stream.readFloat();
			else lipidStore = 0;
		} else {
			// Files before version 9 carry none of these fields: the first four effect and wobble
			// values become 0.01 and lipidStore 0, while toxinLevel, the offsets and the tilts
			// keep this cell's values.
			for (int i = 0; i < 4; ++i) {
				effect[i] = wobble[i] = 0.01f;
			}
			lipidStore = 0;
		}
		// Before version 15 mutationTotal is not reset and keeps whatever this cell held. Before 4
		// the same holds for inert.
		if (version >= 15)
			mutationTotal = stream.readInt();
		// Before version 19 telomeresLeft becomes -1.
		if (version >= 19)
			telomeresLeft = stream.readInt();
		else telomeresLeft = -1;
		if (version >= 23)
			damage = stream.readDouble();
		else damage = 0;

		// Only the first gene marked initial keeps the mark; the first gene is the fallback
		boolean foundFlagged = false;
		// Example: initial marks false, true, true become false, true, false; all false makes gene
		// 0 initial.
		for (int i = 0; i < genes.length; ++i) {
			if (foundFlagged) genes[i].initialMode = false;
			if (genes[i].initialMode) foundFlagged = true;
		}
		if (!foundFlagged) genes[0].initialMode = true;

		if (version >= 3055) {
			mutationCount = stream.readInt();
			for (int i = 4; i < 11; ++i) {
				effect[i] = stream.readFloat();
				wobble[i] = stream.readFloat();
			}
			if (version >= 3058)
				displayScale = stream.readFloat();
			if (version >= 3080) {
				signalLevel = stream.readFloat();
				for (int i = 0; i < coefficients.length; ++i) {
					coefficients[i] = stream.readFloat();
				}
			} else {
				// Older files get a random signalLevel and coefficients from reset, which also
				// clears bondFlags and the node arrays.
				reset(app.graphics.SymmetricRandom.instance);
			}
		} else {
			// Before version 3055 only mutationCount is zeroed; effect and wobble entries 4 to 10,
			// displayScale, signalLevel and coefficients keep this cell's values.
			mutationCount = 0;
		}
	}

	/**
	 * Carried by writeTo, readFrom, both parcel paths and copyFrom.
	 */
	public int cellTag;
	public int eventArg;
}
