/*
 * Stand-in: the board service's interface, as an asset-specific client jar would give it to a
 * program; its server is the stand-in standin.BoardServerNode. See the README, section
 * "Stand-ins".
 */
package standin.board;

import com.fenvolio.dm.client.api.Service;

/**
 * A message board: posts on topics, their count, and listeners told of every post.
 */
public interface BoardService extends Service {

    public void post(String topic, String text);

    public int count(String topic);

    public void addListener(BoardListener listener);

    public void removeListener(BoardListener listener);
}
