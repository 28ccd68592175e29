/*
 * Breaks a printer model name into a family, a model index, a color flag and leftover words so
 * that names written in different ways can be compared. init lowercases the name, splits it on
 * single spaces and feeds each word to parseComponents, which consults the ignore set, the family
 * table and makeFamilyName. Instances come from a shared static pool: obtain one, call init before
 * reading any accessor, and release it when done. Example: "HP Officejet Pro 8600 Series" yields
 * family "officejet", index "8600" and other components ["pro"].
 */
package com.hp.esupplies.printers;

import com.dalmelia.util.Pool;
import com.dalmelia.util.Poolable;
import com.dalmelia.util.PoolableManager;
import com.dalmelia.util.Pools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class ModelNameInfo
    implements Poolable<ModelNameInfo>
{
    private static final Pattern sSpacePattern = Pattern.compile(" ");
    /**
     * Words dropped before parsing; the empty string covers the empty words that runs of spaces
     * produce.
     */
    private static final Set<String> TO_IGNORE = new HashSet<>();
    /**
     * Maps spelling variants and abbreviations to one family name. A value starting with '?' is
     * conditional: "?business:business-inkjet" means the word counts as family "business-inkjet"
     * only when the word collected just before it is "business".
     */
    private static final Map<String, String> KNOWN_FAMILIES;
    private static PoolableManager<ModelNameInfo> sPoolManager;
    private static Pool<ModelNameInfo> sPool;


    static
    {
        TO_IGNORE.add("hp");
        TO_IGNORE.add("hewlett");
        TO_IGNORE.add("packard");
        TO_IGNORE.add("hewlett-packard");
        TO_IGNORE.add("printer");
        TO_IGNORE.add("series");
        TO_IGNORE.add("-");
        TO_IGNORE.add("");

        KNOWN_FAMILIES = new HashMap<>();
        KNOWN_FAMILIES.put("deskjet", "deskjet");
        KNOWN_FAMILIES.put("desk-jet", "deskjet");
        KNOWN_FAMILIES.put("dj", "deskjet");

        KNOWN_FAMILIES.put("laserjet", "laserjet");
        KNOWN_FAMILIES.put("laser-jet", "laserjet");
        KNOWN_FAMILIES.put("lj", "laserjet");

        KNOWN_FAMILIES.put("officejet", "officejet");
        KNOWN_FAMILIES.put("office-jet", "officejet");
        KNOWN_FAMILIES.put("oj", "officejet");

        KNOWN_FAMILIES.put("photosmart", "photosmart");
        KNOWN_FAMILIES.put("photo-smart", "photosmart");

        KNOWN_FAMILIES.put("psc", "psc");

        KNOWN_FAMILIES.put("business-inkjet", "business-inkjet");
        KNOWN_FAMILIES.put("inkjet", "?business:business-inkjet");
        KNOWN_FAMILIES.put("envy", "envy");

        KNOWN_FAMILIES.put("mopier", "mopier");

        sPoolManager = new PoolableManager<ModelNameInfo>()
        {
            @Override
            public ModelNameInfo newInstance()
            {
                return new ModelNameInfo();
            }

            @Override
            public void onAcquired(ModelNameInfo element)
            {
            }

            @Override
            public void onReleased(ModelNameInfo element)
            {
            }
        };


        // Both pool hooks above are empty, so acquiring or releasing an instance does nothing
        // beyond the pool's own bookkeeping.
        sPool = Pools.simplePool(sPoolManager);
    }

    private String mModelName = null;
    private String mFamilyName = null;
    private String mModelIndex = null;
    private boolean mColorPrinter = false;
    private List<String> mOtherComponents = null;


    /**
     * Poolable pre-requirements
     */
    private ModelNameInfo mNext = null;
    private boolean mIsPooled = false;


    private ModelNameInfo()
    {
        super();
    }

    /**
     * Resets every parsed field before parsing, so a reused instance carries nothing over from its
     * previous name. Returns this so that obtain().init(name) can be chained; aModelName must be
     * non-null because parsing lowercases it.
     */
    ModelNameInfo init(String aModelName)
    {
        mOtherComponents = null;
        mFamilyName = null;
        mModelIndex = null;
        mColorPrinter = false;
        mModelName = aModelName;

        parseComponents();

        return this;
    }


    /** Acquires an instance from the pool. */
    public static ModelNameInfo obtain()
    {
        return sPool.acquire();
    }


    String modelName()
    {
        return mModelName;
    }

    String familyName()
    {
        return mFamilyName;
    }

    String modelIndex()
    {
        return mModelIndex;
    }

    boolean isColorPrinter()
    {
        return mColorPrinter;
    }

    /**
     * Null rather than an empty list when no leftover words remain; otherwise the list is
     * unmodifiable.
     */
    List<String> otherComponents()
    {
        return mOtherComponents;
    }


    /**
     * Words are handled in order: ignored words are skipped, any word containing "color" only sets
     * the color flag, the first word the family table accepts becomes the family, the first word
     * with a digit becomes the index, and everything else is kept as an other component.
     */
    private void parseComponents()
    {
        String theComponents[] = sSpacePattern.split(mModelName.toLowerCase());
        ArrayList<String> theOtherComponents = new ArrayList<>();

        for (String thePart : theComponents)
        {
            if (!TO_IGNORE.contains(thePart))
            {
                if (thePart.contains("color"))
                {
                    mColorPrinter = true;
                }
                else
                {
                    // Family lookup runs only until a family is found; a second family word, such
                    // as "deskjet" after "officejet", falls through to the index and
                    // other-component checks.
                    if (mFamilyName == null)
                    {
                        String theFamilyName = KNOWN_FAMILIES.get(thePart);

                        theFamilyName = makeFamilyName(theFamilyName, theOtherComponents);

                        if (theFamilyName != null)
                        {
                            mFamilyName = theFamilyName;

                            // A word taken as the family is consumed here and never becomes the
                            // index or an other component.
                            continue;
                        }
                    }

                    if ((mModelIndex == null) && partCanBeIndex(thePart))
                    {
                        mModelIndex = thePart;
                    }
                    else
                    {
                        theOtherComponents.add(thePart);
                    }
                }
            }
        }

        int theOtherComponentsCount = theOtherComponents.size();

        // Without a known family, the first leftover word stands in for it. Example: "foo 100 bar"
        // gives family "foo", index "100" and other components ["bar"].
        if ((mFamilyName == null) && (theOtherComponentsCount > 0))
        {
            mFamilyName = theOtherComponents.get(0);

            theOtherComponents.remove(0);

            --theOtherComponentsCount;
        }

        if (theOtherComponentsCount > 0)
        {
            mOtherComponents = Collections.unmodifiableList(theOtherComponents);
        }

    }

    /**
     * Returns the table value for plain entries and null for a missing or empty value. For a
     * conditional value it compares the last collected word with the text between '?' and ':' and,
     * on a match, removes that word and returns the text after ':'. Example: in "business inkjet
     * 1200", "business" is collected first, then "inkjet" maps to "?business:business-inkjet"; the
     * condition matches, so the family becomes "business-inkjet" and "business" leaves the other
     * components.
     */
    private String makeFamilyName(String aFamilyValue, ArrayList<String> anOtherComponents)
    {
        String aResult;

        if (aFamilyValue == null)
        {
            aResult = null;
        }
        else
        {
            int theLength = aFamilyValue.length();

            if (theLength == 0)
            {
                aResult = null;
            }
            else
            {
                if (aFamilyValue.charAt(0) == '?')
                {
                    // With nothing collected yet there is no word to test, so a conditional word
                    // appearing first gives no family.
                    if (anOtherComponents.size() == 0)
                    {
                        aResult = null;
                    }
                    else
                    {
                        int theIndex;

                        for (theIndex = 1; theIndex < theLength; ++theIndex)
                        {
                            if (aFamilyValue.charAt(theIndex) == ':')
                            {
                                break;
                            }
                        }

                        // The loop leaves theIndex at the first ':' or at theLength if there is
                        // none; the entry is rejected when no ':' exists or when the condition
                        // text between '?' and ':' is shorter than two characters.
                        if ((theIndex < 3) || ((theIndex - 1) >= (theLength - 1)))
                        {
                            aResult = null;
                        }
                        else
                        {
                            int theLastComponentIndex = anOtherComponents.size() - 1;
                            String theComponentValue = aFamilyValue.substring(1, theIndex);
                            String theOtherComponentValue = anOtherComponents.get(theLastComponentIndex);
                            int theResult = theComponentValue.compareTo(theOtherComponentValue);

                            if (theResult == 0)
                            {
                                anOtherComponents.remove(theLastComponentIndex);

                                aResult = aFamilyValue.substring(theIndex + 1);
                            }
                            else
                            {
                                aResult = null;
                            }
                        }
                    }
                }
                else
                {
                    aResult = aFamilyValue;
                }
            }
        }

        return aResult;
    }

    /**
     * True when the word holds at least one digit anywhere, so "8600", "m1132" and "p1102w" all
     * qualify.
     */
    private boolean partCanBeIndex(String aPart)
    {
        boolean aResult = false;

        for (int i = 0; i < aPart.length(); ++i)
        {
            char theChar = aPart.charAt(i);

            if (Character.isDigit(theChar))
            {
                aResult = true;

                break;
            }
        }

        return aResult;
    }


    /**
     * Poolable implementation
     */


    /**
     * Returns the next element in the list.
     * <p/>
     * This method must not perform any synchronization.
     * <p/>
     * This method should not be called directly by the user.
     */
    @Override
    public ModelNameInfo getNextPoolable()
    {
        return mNext;
    }

    /**
     * Sets the next element in the list.
     * <p/>
     * This method must not perform any synchronization.
     * <p/>
     * This method should not be called directly by the user.
     *
     * @param next
     */
    @Override
    public void setNextPoolable(ModelNameInfo next)
    {
        mNext = next;
    }

    /**
     * Returns whether the instance is currently in a pool.
     * <p/>
     * This value is undefined if the element was never acquired or it was
     * released but not acquired back.
     * This method should not be called directly by the user.
     *
     * @return True if the instance is currently in a pool, false if it's not.
     */
    @Override
    public boolean isPooled()
    {
        return mIsPooled;
    }

    /**
     * Sets whether the instance is currently in a pool.
     * <p/>
     * This method should not be called directly by the user.
     *
     * @param isPooled True if the element is in a pool, false if it is not.
     */
    @Override
    public void setPooled(boolean isPooled)
    {
        mIsPooled = isPooled;
    }

    /**
     * Release method to release Poolable.
     */
    public void release()
    {
        // Returns this instance to the shared pool; it must not be read afterwards, since a later
        // obtain may re-init it with another name.
        sPool.release(this);
    }
}
