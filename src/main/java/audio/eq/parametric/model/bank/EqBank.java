/*
 * Holds a fixed array of EqBand objects addressed by 1-based band numbers, together with a
 * selected band number and the preset's stored identity and flags. Band number n maps to array
 * slot n-1. selectBand records a number without checking it, so a number out of range only fails
 * later, in getSelectedBand. The id starts at -1, and the other fields are plain values set by
 * callers.
 */
package audio.eq.parametric.model.bank;

/**
 * An EQ preset: bands numbered 1..n, the preset.db row id (-1 until stored), a name and the flags
 * stored with it.
 */
public class EqBank {
    private final EqBand[] bands;
    /**
     * 1-based like getBand, so a new bank selects its first band; with zero bands, getSelectedBand
     * throws.
     */
    private int selectedIndex = 1;

    private int id = -1;
    private String name;
    /** User (parametric) EQ; false for the simple (gain only) EQ. Stored as "type". */
    private boolean userMode;
    /** User-owned preset that may be renamed and deleted. Stored as "removable". */
    private boolean removable;
    /** Server id of a downloaded premium preset, 0 for none. Stored as "premium_id". */
    private int premiumId;
    /** Changed by the user after it was stored. Stored as "premium_modified". */
    private boolean modified;

    public EqBank(int bandCount) {
        bands = new EqBand[bandCount];
        for (int i = 0; i < bandCount; i++) {
            // Every slot is filled here, so getBand never returns null for a number in range.
            bands[i] = new EqBand();
        }
    }

    /** bandId is 1-based. */
    public EqBand getBand(int bandId) {
        // Band 0, or a number above the band count, throws ArrayIndexOutOfBoundsException.
        return bands[bandId - 1];
    }

    public void selectBand(int bandId) {
        selectedIndex = bandId;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public EqBand getSelectedBand() {
        return getBand(selectedIndex);
    }

    public int getId() {
        return id;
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

    public boolean isUserMode() {
        return userMode;
    }

    public void setUserMode(boolean userMode) {
        this.userMode = userMode;
    }

    public boolean isRemovable() {
        return removable;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    public int getPremiumId() {
        return premiumId;
    }

    public void setPremiumId(int premiumId) {
        this.premiumId = premiumId;
    }

    public boolean isPremiumModified() {
        return modified;
    }

    public void setPremiumModified(boolean modified) {
        this.modified = modified;
    }
}
