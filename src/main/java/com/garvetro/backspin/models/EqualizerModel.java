package com.garvetro.backspin.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Model of an Equalizer-preset
 */
public class EqualizerModel {

	// the needed data for settings the Equalizer
	// the ID of the preset
	private int id;

	// the name of the preset
	private String name;

	// the level of the bassBoost
	private int bassBoost;

    // the levels of the different frequency-bands (filled up to at least 10)
	private List<Integer> bands;

    //the preset to use on the equalizer
    private short preset = -1;

	// ============================= Getter/ Setter ================================== //

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getBassBoost() {
		return bassBoost;
	}

	public void setBassBoost(int bassBoost) {
		this.bassBoost = bassBoost;
	}
	
	/**
	 * Returns the stored list itself, which stays null until setBands is called.
	 */
	public List<Integer> getBands() {
		return bands;
	}

    /**
     * Defaults to -1 until it is set.
     */
    public short getPreset(){ return preset; }
    public void setPreset(short preset){ this.preset = preset; }

	/**
	 * Copies the given levels and pads them with zeros up to 10 entries. Longer lists are kept
	 * whole, so 4 levels become 4 plus 6 zeros. A null list throws.
	 */
	public void setBands(List<Integer> bands) {
		this.bands = new ArrayList<>();
		for(int i = 0; i < bands.size(); i++){
			this.bands.add(bands.get(i));
		}
		// check if the array is complete - otherwise fill with new value = 0
		for(int i = bands.size(); i < 10; i++){
			this.bands.add(0);
		}
	}
}
