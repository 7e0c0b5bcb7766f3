/*
 * Extends RecyclerView so callers receive item clicks along with the adapter position. Setting a
 * listener registers a child-attach listener. That listener installs a click handler on each child
 * as it is attached to the window. The handler looks up the child's adapter position and passes
 * it, together with this view and the clicked child, to whatever listener is current at click
 * time.
 */
package com.syterix.mycontrol.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.syterix.mylibprintlog.Logger;

public class MyRecyclerView extends RecyclerView {
    private static Logger Log = Logger.getLogger(MyRecyclerView.class);
    
    public OnItemClickListener onItemClickListener;
    
    public MyRecyclerView(@NonNull Context context) {
        super(context);
        init();
    }
    
    public MyRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public MyRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs,
                          int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        // Removing before adding keeps the single shared attach listener registered once, so
        // repeated calls do not stack duplicate registrations.
        removeOnChildAttachStateChangeListener(onChildAttachStateChangeListener);
        addOnChildAttachStateChangeListener(onChildAttachStateChangeListener);
    }
    
    RecyclerView.OnChildAttachStateChangeListener onChildAttachStateChangeListener =
            new OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(@NonNull View view) {
                    // Children attached while no listener is set get no click handler, and this
                    // hook only runs on attach, so children already on screen are not revisited.
                    if (onItemClickListener != null) {
                        view.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The position is looked up at click time, so it follows
                                // rebinding; RecyclerView returns NO_POSITION (-1) for a child
                                // that currently has no adapter position.
                                int position = getChildAdapterPosition(v);
                                // Copying the listener to a local means a listener cleared after
                                // the null check cannot be dereferenced as null.
                                OnItemClickListener listener = onItemClickListener;
                                if (listener != null) {
                                    listener.onItemClick(position,
                                            MyRecyclerView.this, v);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onChildViewDetachedFromWindow(@NonNull View view) {

                }
            };
    
    private void init() {
    
    }
    
    public interface OnItemClickListener {
        void onItemClick(int position, MyRecyclerView parent, View view);
    }
}
