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
		archive.a("mapres/common.zip",true);
	}
	
	public FileSystem loadAssets()
	{
		// Busy-waits until the archive is read; a failure either logs the error or restarts the
		// load, so the loop only ends on success.
		while(assets == null)
		{
			try {
				// 読み込み完了を確認
				if(archive.b())
				{
					assets = new ZipArchive(archive.c());
					GameEngine.t();
					assets = ResourceArchive2.a.a(assets);
				}
			}
			catch(Exception e)
			{
				if(!GameLog.h(StringTable.a(323))){
					GameLog.a(StringTable.a(324),e);
				}
				else {
					// Retries the load with the same path held in archive.d.
					archive.a(archive.d,true);
				}
			}
		}
		return assets;
	}
}
