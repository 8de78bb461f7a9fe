// Stand-in for the Bukkit API, written for this plug-in: not the real one.
package org.bukkit.inventory;

public class Inventory {
    private final ItemStack[] slots;

    public Inventory(int size) {
        slots = new ItemStack[size];
    }

    /** Every slot, null where it is empty. */
    public ItemStack[] getContents() {
        return slots.clone();
    }

    /** Puts the item into the first empty slot; a full inventory keeps it out. */
    public void addItem(ItemStack item) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = item;
                return;
            }
        }
    }
}
