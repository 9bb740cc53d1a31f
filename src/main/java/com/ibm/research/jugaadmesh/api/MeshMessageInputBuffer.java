package com.ibm.research.jugaadmesh.api;

/**
 * Collects the blocks of one message that arrives split over DNS-SD TXT records, each block
 * keyed by its 0-based index and the message's block count.
 */
public class MeshMessageInputBuffer {

    private String[] blocks = new String[0];
    private int received = 0;

    /**
     * Stores a block. A block count other than the one held so far starts the message over; an
     * index outside 0..count-1 is ignored, and a repeated block replaces the earlier copy.
     *
     * @return true once all blocks of the message are present
     */
    public synchronized boolean setBlockForIndex(int index, int count, String block) {
        if (count != blocks.length) {
            blocks = new String[count];
            received = 0;
        }
        if (index >= 0 && index < count) {
            if (blocks[index] == null) {
                received++;
            }
            blocks[index] = block;
        }
        return received == count;
    }

    /**
     * @return the blocks joined in index order
     */
    public synchronized String stringFromMessageBlocks() {
        StringBuilder message = new StringBuilder();
        for (String block : blocks) {
            message.append(block);
        }
        return message.toString();
    }
}
