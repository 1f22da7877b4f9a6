/*
 * A Marker is only a name; Logger declares no call taking one.
 */
package logapi;

/**
 * A named tag that can travel with a log call.
 */
public interface Marker {

    String getName();
}
