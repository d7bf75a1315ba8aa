/*
 * OK handler shared by all KeyPadView settings dialogs. It parses each editor that exists into its
 * field, copies the radio and checkbox state, re-lays out and redraws the view, then writes the
 * view's settings properties to ui_setting.properties in the app files directory. Only
 * selbtEnabled and tapCountLimit are also put into those properties here. Text that does not parse
 * leaves the old value in place.
 */
package unnamed;

import android.content.DialogInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

        class SettingsSaveListener implements DialogInterface.OnClickListener {
                   SettingsSaveListener(KeyPadView parent) { super(); owner = parent; }
                   final KeyPadView owner;
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       // A widget stays null until its dialog has been opened once, so settings
                       // not yet edited are skipped.
                       if ((owner).editMain != null) {
                           try {
                               (owner).referenceDpi = Float.parseFloat((owner).editMain.getText().toString());
                           } catch (NumberFormatException e) {
                           }
                       }
                       // Button ids match their indexes, so id 0 means enabled; with nothing
                       // checked the id is -1 and selbtEnabled becomes false.
                       if ((owner).groupMode !=null){
             				(owner).selbtEnabled =((owner).groupMode.getCheckedRadioButtonId()==0);
             				(owner).settings.setProperty("selbt.enable",Boolean.toString((owner).selbtEnabled)); 
                         }
             			 // With no button checked, tapCountLimit becomes -1 and that value is
             			 // stored too.
             			 if ((owner).groupSide !=null){
                             (owner).tapCountLimit =((owner).groupSide.getCheckedRadioButtonId());
                             (owner).settings.setProperty("seltap.num",Integer.toString((owner).tapCountLimit)); 
                         }
                         // Parsed as a long, so text such as 1.5 is rejected and the old value
                         // stays.
                         if ((owner).editStart != null) {
                           try {
                               (owner).tapWindowMs = Long.parseLong((owner).editStart.getText().toString());
                           } catch (NumberFormatException e) {
                           }
                       }
                       if ((owner).editEnd != null) {
                           try {
                               (owner).keyRadius = Float.parseFloat((owner).editEnd.getText().toString());
                           } catch (NumberFormatException e) {
                           }
                       }
                       if ((owner).editStep != null) {
                           try {
                               (owner).dragSlop = Float.parseFloat((owner).editStep.getText().toString());
                           } catch (NumberFormatException e) {
                           }
                       }
                       if ((owner).editMin != null) {
                           try {
                               (owner).angleRange = Float.parseFloat((owner).editMin.getText().toString());
                           } catch (NumberFormatException e) {
                           }
                       }
                       if ((owner).editMax != null) {
                           try {
                               (owner).angleRangeSmall = Float.parseFloat((owner).editMax.getText().toString());
                           } catch (NumberFormatException e) {
                           }
                       }
                       if ((owner).checkBoxEnable != null) {
                           (owner).showOverlay = (owner).checkBoxEnable.isChecked();
                       }
                            // Any exception, not only NumberFormatException, leaves tiltSteps
                            // unchanged.
                            if ((owner).editExtra != null) {
                           try {
                               (owner).tiltSteps    = Integer.parseInt((owner).editExtra.getText().toString());
                           } catch (Exception e) {
                           }
                       }
             			
                       (owner).layoutKeys();
                       (owner).invalidate();
               
 
 				// Runs after the fields and layout are updated; the whole properties set
 				// overwrites the file on every OK, and write errors are only printed.
 				File file = new File(DojaSystem.activity.getFilesDir().getPath() + "/ui_setting.properties");
 				FileOutputStream filestream = null;
 				try {
 					filestream = new FileOutputStream(file);
 					(owner).settings.store(filestream,null);
 					filestream.close();
 				}catch (FileNotFoundException e) {
 					e.printStackTrace();
 				}catch (IOException e){
 					e.printStackTrace();
 				}finally{
 					// Closes the stream when store or the first close failed; after a success it
 					// closes it a second time, which has no further effect.
 					if(filestream != null){
 						try{
 							filestream.close();
 						}catch (IOException e){
 							e.printStackTrace();
 						}
 					}
 				}
                
                   }
            
               }
