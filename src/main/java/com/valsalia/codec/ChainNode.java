/*
 * Singly linked node pairing an int key with an int array value and a successor node.
 */
package com.valsalia.codec;

class ChainNode {
    protected int key;
    protected int[] value;
    protected ChainNode next;

    protected ChainNode(int key, int[] value, ChainNode next) {
        this.key = key;
        this.value = value;
        this.next = next;
    }
}
