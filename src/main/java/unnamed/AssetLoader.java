/*
 * Starts an asynchronous load of the common zip archive when constructed. loadAssets polls until
 * the load finishes, wraps the bytes in a ZipArchive and returns the chain built by
 * ResourceArchive2.instance.
 */
package unnamed;

public class AssetLoader
{

	public static AssetLoader instance = null;
	public FileSystem assets = null;
	
	AsyncFileLoader archive = null;

	public AssetLoader()
	{
		instance = this;
		archive = new AsyncFileLoader();
		archive.startLoad("mapres/common.zip",true);
	}
	
	public FileSystem loadAssets()
	{
		// The loop ends only once assets has been set.
		while(assets == null)
		{
			try {
				// 読み込み完了を確認
				if(archive.isDone())
				{
					assets = new ZipArchive(archive.getData());
					GameEngine.runGcIfAllowed();
					// assets is replaced by the chained result, so callers get the chain and not
					// the bare zip.
					assets = ResourceArchive2.instance.chain(assets);
				}
			}
			catch(Exception e)
			{
				if(!GameLog.checkCode(StringTable.lookup(323))){
					GameLog.logError(StringTable.lookup(324),e);
				}
				else {
					// Retries the load with the same path held in archive.path.
					archive.startLoad(archive.path,true);
				}
			}
		}
		return assets;
	}
}
