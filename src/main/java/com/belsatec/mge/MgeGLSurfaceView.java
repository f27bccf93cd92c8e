/*
 * A GLSurfaceView that asks for an OpenGL ES 2 context, renders through MgeGLRenderer, passes
 * pause and resume on to it, and turns touch events into native calls. Down events send a pointer
 * id and position. Up and move events also send a previous position, taken from the newest
 * historical sample or equal to the current one when there is none. The last view built is kept
 * statically, together with its surface holder, which ScaleTo uses.
 */
package com.belsatec.mge;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class MgeGLSurfaceView extends GLSurfaceView{
	private static MgeGLSurfaceView mainView;
	
	/**
	 * Static, so ScaleTo acts on the holder of the most recently constructed view.
	 */
	private static SurfaceHolder m_pHolder = null;
	private MgeGLRenderer m_Renderer = null;
	
	public MgeGLSurfaceView(Context context){
		super(context);
		// Must run before setRenderer, which initView calls; GLSurfaceView does not accept the
		// version after a renderer is set.
		setEGLContextClientVersion(2);
		initView(context);
		Log.d("D",Environment.getExternalStorageDirectory().getAbsolutePath());
		 Log.d("D", "MgeGLSurfaceView constructor.");
		m_pHolder = getHolder();
		
	}
	
	protected void initView(Context context) 
	{	
	    setMainView(this);
		Log.d("D", "MgeGLSurfaceView initView");
		m_Renderer = new MgeGLRenderer(context);
		setRenderer(m_Renderer);
	}
	
	 /**
     * @return the mainView
     */
    public  static MgeGLSurfaceView getMainView() {
        return mainView;
    }

    /**
     * @param mainView the mainView to set
     */
    public  static void setMainView(MgeGLSurfaceView mainView) {
        MgeGLSurfaceView.mainView = mainView;
    }
	
    public void ScaleTo(int w,int h)
    {
    	// A GL surface takes no canvas; its buffer gets the size w x h and is scaled to the view.
    	m_pHolder.setFixedSize(w, h);
    }

	@Override
	public void onResume() {
		super.onResume();
		if (m_Renderer != null) {
			m_Renderer.onResume();
		}
	}

	@Override
	public void onPause() {
		// The renderer's draw flag is cleared before the GL thread pauses; on resume the thread
		// restarts first and only then is the renderer told.
		if (m_Renderer != null) {
			m_Renderer.onPause();
		}
		super.onPause();
	}
	
    @Override 
	public boolean onTouchEvent(MotionEvent event) {  
	    // ACTION_MASK removes the pointer index bits, so the multi-touch actions below match
	    // whichever finger caused them.
	    switch (event.getAction() & MotionEvent.ACTION_MASK) 
	    {
	    // one finger down or mouse click
	    case MotionEvent.ACTION_DOWN:
	    {
            int idDown = event.getPointerId(0);
            float xDown = event.getX(0);
            float yDown = event.getY(0);
            NativeFunction.nativeOnTouchDown(idDown,xDown,yDown);
            break;
	    }
	    // one finger up or mouse cursor up
	    case MotionEvent.ACTION_UP:
	    {
            int idUp = event.getPointerId(0);
            float xUp = event.getX(0);
            float yUp = event.getY(0);
            
            // History holds the moves batched since the last event; index historySize-1 is the
            // newest one and serves as the previous position.
            int historySize = event.getHistorySize(); 
            float oxUp,oyUp;
            if (historySize>=1){
            	oxUp = event.getHistoricalX(historySize-1);
                oyUp = event.getHistoricalY(historySize-1);
            }else {
            	oxUp = xUp;
                oyUp = yUp;
            }
            
            NativeFunction.nativeOnTouchUp(idUp,xUp,yUp,oxUp,oyUp);
            break;
	    }
	    
	    // one or more fingers move
	    case MotionEvent.ACTION_MOVE:{
            int historySize = event.getHistorySize(); 
            int pointerNumber = event.getPointerCount();
            // With history, each pointer is sent with its newest historical position; without it,
            // the current position is sent twice.
            if (historySize>=1){
            	for (int i=0;i<pointerNumber;++i)
            	{
                    int id = event.getPointerId(i);
        	        float x = event.getX(i);
        	        float y = event.getY(i);
        	        float ox = event.getHistoricalX(i,historySize-1);
                    float oy = event.getHistoricalY(i,historySize-1);
    	            NativeFunction.nativeOnTouchMove(id,x,y,ox,oy);
    	        }
            }else {
            	for (int i=0;i<pointerNumber;++i)
            	{
                    int id = event.getPointerId(i);
                    float x = event.getX(i);
                    float y = event.getY(i);
                    NativeFunction.nativeOnTouchMove(id,x,y,x,y);  
                }
            }
	    } break;
	    
	    // gesture aborted
	    case MotionEvent.ACTION_CANCEL:
	    {  
	        NativeFunction.nativeOnTouchCancel();
	    } break;
	    
	    // The following events are used to deal with multiTouch 
	    // An additional finger down
	    case MotionEvent.ACTION_POINTER_DOWN: 
	    {
            // The pointer index sits in the bits above the low byte: action 0x0105 gives index 1
            // with the masked action POINTER_DOWN.
            int indexPointerDown = event.getAction() >> 8;
            int idPointerDown = event.getPointerId(indexPointerDown);
            
            float xPointerDown = event.getX(indexPointerDown);
            float yPointerDown = event.getY(indexPointerDown);
            NativeFunction.nativeOnTouchDown(idPointerDown,xPointerDown,yPointerDown);
	    } break;
	    
	    // A non-primary finger up
	    case MotionEvent.ACTION_POINTER_UP:
	    {
            int indexUp = event.getAction() >> 8;
            int idUp = event.getPointerId(indexUp);
            float xUp = event.getX(indexUp);
            float yUp = event.getY(indexUp);
            
            int historySize = event.getHistorySize(); 
            float oxUp,oyUp;
            if (historySize>=1){
            	oxUp = event.getHistoricalX(indexUp,historySize-1);
                oyUp = event.getHistoricalY(indexUp,historySize-1);
            }else {
            	oxUp = xUp;
                oyUp = yUp;
            }
            
            NativeFunction.nativeOnTouchUp(idUp,xUp,yUp,oxUp,oyUp);
	    } break;
	    }
	    // Returning true for every event keeps the whole gesture coming to this view.
	    return true;
	}
}
