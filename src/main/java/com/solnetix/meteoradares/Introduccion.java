/*
 * Full-screen splash that shows the introduction layout and seeds the "perfil" preferences on the
 * first launch. After two seconds it opens RadaresActivity and finishes itself.
 */
package com.solnetix.meteoradares;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;

import java.util.Random;

public class Introduccion extends Activity {
    private Context context;
    /**
     * Static so other classes in the package can read them after onCreate runs; np is assigned
     * only when the key is missing, so on later launches the stored value is not loaded into it.
     */
    static SharedPreferences settings;
    static int np;
    Editor editor;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.introduction);



        context = this;


        settings = getSharedPreferences("perfil",MODE_PRIVATE);
        editor = settings.edit();


        // Each key is written only if it is absent, so stored values persist across launches.
        if (!settings.contains("np")){
            Random generator = new Random();
            // nextInt(100000) yields 0 to 99999.
            np = generator.nextInt(100000);
            editor.putInt("np",np);
            editor.commit();
        }

        if (!settings.contains("reset")){
            editor.putInt("reset",1);
            editor.commit();
        }
        if (!settings.contains("contadorAppBrain")){
            editor.putInt("contadorAppBrain",0);
            editor.commit();
        }


        // Sleeping on a separate thread keeps the UI thread free; the finally block finishes the
        // splash on both paths, so after an interrupt finish runs twice.
        Thread timer=new Thread(){
            public void run(){
                try{
                    sleep(2000);
                    Intent openRadares=new Intent(context, RadaresActivity.class);
                    startActivity(openRadares);

                }catch(InterruptedException e){

                    finish();
                    e.printStackTrace();
                    return;
                }finally{
                    finish();

                }
            }
        };

        timer.start();

    }

}
