/*
 * Supplies environment hooks that read shared state: two limit getters that ignore their argument
 * and return GameEngine values, a readiness check, fixed offline and feature answers, and
 * applyServerConfig. That last method fills GameConfig's static endpoint fields according to
 * GameConfig.mode. Everything is written to static fields, so the last successful call decides the
 * settings for the whole program.
 */
package unnamed;

public class ServerConfig
{
    /**
     * Returns the target frame rate whatever width is passed.
     */
    public int getWidthLimit(int width){
        return GameEngine.getTargetFps();
    }
    /**
     * Returns GameEngine.frameLoadPercent whatever height is passed.
     */
    public int getHeightLimit(int height) {
        return GameEngine.frameLoadPercent;
    }
    public boolean isReady(){
        // True only when the language index is 0 and both platform flags are set.
        return LanguageSettings.getIndex() == 0 && GameEngine.isAndroid && GameEngine.isGooglePlay;
    }
    public boolean isOffline(){
        return false;
    }
    public boolean supportsFeature(){
        return true;
    }
    /**
     * Neither argument is read. The result says whether GameConfig.mode matched a known mode, and
     * on false no field is changed; a null mode throws NullPointerException.
     */
    public boolean applyServerConfig(String s, String s1){
        if(GameConfig.mode.equals("gumma")){
            GameConfig.ticket = "http://portal.example/?uid=NULLGWDOCOMO&guid=ON&act=shop&ref=app";
            GameConfig.cdnUrl = "http://gs2.portal.example/PRODUCTION_PATH_TOKEN/";
            GameConfig.serverUrl = "http://gs1.portal.example/ls1/?guid=on&uid=NULLGWDOCOMO";
            GameConfig.startupUrl = "http://rs1.portal.example/ifs/ifs.php?guid=on&uid=NULLGWDOCOMO&DCMPAKEHO=ON&ref=app";
            GameConfig.sessionKey = "http://portal.example/?uid=NULLGWDOCOMO&guid=ON&act=otoiawase_portal&ref=app";
            GameConfig.gameId = "http://portal.example/?uid=NULLGWDOCOMO&guid=ON&act=index&ref=app";
            GameConfig.region = "gumma";
            GameConfig.country = "http://portal.example/?uid=NULLGWDOCOMO&guid=ON&act=loginStamprally2nd";
            GameConfig.patchPrefix = "patch";
        } else if(GameConfig.mode.equals("gumma_test") || GameConfig.mode.equals("gumma_test3")){
                // Both test modes share these assignments. Only this branch sets dataUrl and
                // fallbackUrl, and only the production branch sets patchPrefix.
                GameConfig.ticket = "http://test.portal.example/?uid=NULLGWDOCOMO&guid=ON&act=shop&ref=app";
                GameConfig.cdnUrl = "http://gs2.portal.example/TEST_PATH_TOKEN/";
                GameConfig.dataUrl= "http://gs1.portal.example/TEST_PATH_TOKEN/";
                GameConfig.serverUrl = "http://gs1.portal.example/t_ls1/?guid=on&uid=NULLGWDOCOMO";
                GameConfig.fallbackUrl = "http://gs2.portal.example/t_ad_ls1/?guid=on&uid=NULLGWDOCOMO";
                GameConfig.startupUrl = "http://rs1.portal.example/ifs-test/ifs.php?guid=on&uid=NULLGWDOCOMO&DCMPAKEHO=ON&ref=app";
                GameConfig.sessionKey = "http://test.portal.example/?uid=NULLGWDOCOMO&guid=ON&act=otoiawase_portal&ref=app";
                GameConfig.gameId = "http://test.portal.example/?uid=NULLGWDOCOMO&guid=ON&act=index&ref=app";
                GameConfig.region = "gumma_test";
                GameConfig.country = "http://test.portal.example/?uid=NULLGWDOCOMO&guid=ON&act=loginStamprally2nd";
                // Runs after the shared test values, so its serverUrl replaces the one just set.
                // allowedPrefixes is then built from that replaced value, so this order must stay.
                if(GameConfig.mode.equals("gumma_test3")){
                    GameConfig.serverUrl = "http://gs1.portal.example/t_ls7/?guid=on&uid=NULLGWDOCOMO";
                    GameConfig.clientVersion = 11062208;
                    GameConfig.allowedPrefixes = new String[]{ GameConfig.serverUrl };
                }
            
        } else {
            return false;
        }
        return true;
    }
};
