// Stand-in for the business platform: marks a plug-in of a bill form.
package kd.bos.bill;

public interface IBillPlugin {
}
