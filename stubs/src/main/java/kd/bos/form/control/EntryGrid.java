// Stand-in for the business platform: the grid of an entry of a bill.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
}
