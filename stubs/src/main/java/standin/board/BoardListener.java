/*
 * Stand-in: the board service's listener, as an asset-specific client jar would give it to a
 * program. See the README, section "Stand-ins".
 */
package standin.board;

/**
 * Told of every post on the board.
 */
public interface BoardListener {

    public void onPost(String topic, String text);
}
