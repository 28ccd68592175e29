/*
 * Gives each supported supply color a drawable resource id and an English display name, and links
 * the two in a lookup table. The int constants are R.drawable ids, so their values come from
 * generated resources and can change when resources change; they suit lookups at run time, not
 * persisted values. The static block keys a SparseArray by these ids, and getDefaultColorName
 * turns an id back into its name.
 */
package com.hp.esupplies.supplyState;

import android.util.SparseArray;

import com.hp.esupplies.R;

/** Constants for the various supported colors */
public final class ColorConstants {
	/**
	 * Each color is tied to one drawable; callers pass these values to getDefaultColorName, which
	 * only knows the ids registered in the static block.
	 */
	public static final int black = R.drawable.bg_hp_white_button;
	public static final int blue = R.drawable.bg_selectaprinter_tab;
	public static final int blue_photo = R.drawable.card_gn_selected;
	public static final int bronze = R.drawable.card_cmy_default;
	public static final int cyan = R.drawable.bg_hp_button_primary;
	public static final int dark_gray = R.drawable.card_b_default;
	public static final int gloss_enhancer = R.drawable.card_b_selected;
	public static final int gold = R.drawable.card_c_selected;
	public static final int gray = R.drawable.btn_target_default;
	public static final int gray_photo = R.drawable.card_g_selected;
	public static final int green = R.drawable.bg_popup_no_padding;
	public static final int light_cyan = R.drawable.bg_selectaprinter_tab_pressed;
	public static final int light_gray = R.drawable.btn_target_disabled;
	public static final int light_magenta = R.drawable.bg_subheader_cmy;
	public static final int magenta = R.drawable.bg_hp_button_secondary;
	public static final int matte_black = R.drawable.btn_target_selected;
	public static final int metallic_red = R.drawable.card_cmy_selected;
	public static final int orange = R.drawable.border_cartridge_list;
	public static final int photo = R.drawable.card_g_default;
	public static final int photo_black = R.drawable.btn_target_pressed;
	public static final int red = R.drawable.bg_popup;
	public static final int silver = R.drawable.card_cmb_selected;
	public static final int tri_color = R.drawable.card_dg_selected;
	public static final int violet = R.drawable.card_c_default;
	public static final int unknown = R.drawable.card_ic_selected;
	public static final int yellow = R.drawable.bg_hp_edittext;

	/**
	 * The display names are fixed English strings, not localized resources, so they read the same
	 * on every device locale.
	 */
	public static final String blackNAME = "Black";
	public static final String blueNAME = "Blue";
	public static final String blue_photoNAME = "Blue Photo";
	public static final String bronzeNAME = "Bronze";
	public static final String cyanNAME = "Cyan";
	public static final String dark_grayNAME = "Dark Gray";
	public static final String gloss_enhancerNAME = "Gloss Enhancer";
	public static final String goldNAME = "Gold";
	public static final String grayNAME = "Gray";
	public static final String gray_photoNAME = "Gray Photo";
	public static final String greenNAME = "Green";
	public static final String light_cyanNAME = "Light Cyan";
	public static final String light_grayNAME = "Light Gray";
	public static final String light_magentaNAME = "Light Magenta";
	public static final String magentaNAME = "Magenta";
	public static final String matte_blackNAME = "Matte Black";
	public static final String metallic_redNAME = "Metallic Red";
	public static final String orangeNAME = "Orange";
	public static final String photoNAME = "Photo";
	public static final String photo_blackNAME = "Photo Black";
	public static final String redNAME = "Red";
	public static final String silverNAME = "Silver";
	public static final String tri_colorNAME = "Tri-Color";
	public static final String violetNAME = "Violet";
	public static final String unknownNAME = "Unknown";
	public static final String yellowNAME = "Yellow";


	/**
	 * Keyed by drawable id; a SparseArray maps int keys without the boxing a HashMap would need.
	 */
	private static final SparseArray<String> colorNames = new SparseArray<String>();
	static {
		// put replaces any earlier value for the same key, so if two color constants ever resolved
		// to the same drawable id, the later entry here would win for both.
		colorNames.put(black, blackNAME);
		colorNames.put(blue, blueNAME);
		colorNames.put(blue_photo, blue_photoNAME);
		colorNames.put(bronze, bronzeNAME);
		colorNames.put(cyan, cyanNAME);
		colorNames.put(dark_gray, dark_grayNAME);
		colorNames.put(gloss_enhancer, gloss_enhancerNAME);
		colorNames.put(gold, goldNAME);
		colorNames.put(gray, grayNAME);
		colorNames.put(gray_photo, gray_photoNAME);
		colorNames.put(green, greenNAME);
		colorNames.put(light_cyan, light_cyanNAME);
		colorNames.put(light_gray, light_grayNAME);
		colorNames.put(light_magenta, light_magentaNAME);
		colorNames.put(magenta, magentaNAME);
		colorNames.put(matte_black, matte_blackNAME);
		colorNames.put(metallic_red, metallic_redNAME);
		colorNames.put(orange, orangeNAME);
		colorNames.put(photo, photoNAME);
		colorNames.put(photo_black, photo_blackNAME);
		colorNames.put(red, redNAME);
		colorNames.put(silver, silverNAME);
		colorNames.put(tri_color, tri_colorNAME);
		colorNames.put(unknown, unknownNAME);
		colorNames.put(violet, violetNAME);
		colorNames.put(yellow, yellowNAME);
	}

	/**
	 * Returns null for any id not put in the static block, including arbitrary drawable ids, so
	 * callers must handle a missing name.
	 */
	public static String getDefaultColorName(final int aColorId) {
		return colorNames.get(aColorId);
	}
}
