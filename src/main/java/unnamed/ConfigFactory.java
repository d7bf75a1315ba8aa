/*
 * Factory whose create() always returns a new ServerConfig2 as the ServerConfig.
 */
package unnamed;

/**
 * コンフィグファクトリ
 */
public class ConfigFactory extends Factory {
	@Override
	public ServerConfig create() {
		return new ServerConfig2();
	}
}
