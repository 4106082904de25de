/*
 * Playback control interface through which MediaCache returns its FileTask players.
 */
package unnamed;

public interface Player {

	long seek(long time);

	void pause();

	void resume();

	void close();

	int getState();

	void start();	

	void stop();	
	
	void setLoopCount(int count);
}
