/*
 * Keeps the set of render nodes and wires each added node's data-changed callback to post a
 * refresh message to the render handler. It also orders the nodes by dependency for the processor.
 * commit() posts a verify message that makes the processor rebuild its node order. Both kinds of
 * message are dropped while no handler is set.
 */
package com.duanqu.qupai.render;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 描述: 节点渲染管理器 提供node 的排序操作
 */

public class RendererClient {

    private List<Node> _NodeList;
    private Handler _RenderHandler;

    public RendererClient(){

        this._NodeList = new ArrayList<>();
    }

    public void setRenderHandler(final Handler handler) {

        this._RenderHandler = handler;
    }

    /**
     * @description 添加要渲染的节点
     */
    public synchronized void addNode(final Node node) {


        if (!this._NodeList.contains(node)) {

            node.setDataChangedListener(new Node.OnDataChangedListener() {
                @Override
                public void onDataChanged(Node node) {
                    if (null != _RenderHandler) {
                        final Message message = _RenderHandler.obtainMessage(RendererProcessor.WHAT_RENDER_DATA_REFRESH, node);
                        message.sendToTarget();
                    }
                }
            });
            this._NodeList.add(node);
        }
    }

    public synchronized void removeNode(final Node node) {
        if (!this._NodeList.contains(node)) {
            return;
        }
        this._NodeList.remove(node);
        node.setDataChangedListener(null);
    }


    public void commit() {
        if (null != this._RenderHandler) {
            final Message message = this._RenderHandler.obtainMessage(RendererProcessor.WHAT_RENDER_VERIFY);
            message.sendToTarget();
        }
    }

    private final HashMap<Node, Integer> _InDegree = new HashMap<>();
    /**
     * Uses Kahn's algorithm. A node's in-degree starts as the number of nodes it relies on, nodes
     * at zero are emitted first, and emitting a node decrements every node that relies on it.
     * Example: A with no dependencies, B relying on A, and C relying on A and B start at 0, 1 and
     * 2 and come out as A, B, C. A node in a cycle, or one relying on a node not in the list,
     * never reaches zero and is left out.
     */
    public synchronized Node[] topologicalsort(){

        final ArrayDeque<Node> tmpList = new ArrayDeque<>();
        final ArrayDeque<Node> outList = new ArrayDeque<>();

        for ( final Node iter :this._NodeList){

            this._InDegree.put(iter,iter._RelyNodes.size());
        }


        for ( final Node iter :this._NodeList){

            if( this._InDegree.get(iter)==0){

                tmpList.add(iter);
            }
        }

        while (!tmpList.isEmpty()) {

            final Node node = tmpList.getFirst();
            tmpList.removeFirst();
            outList.addLast(node);

            for (final Node iter : this._NodeList) {
                if(iter._RelyNodes.contains(node)) {

                    this._InDegree.put(iter,this._InDegree.get(iter)-1);
                    if( this._InDegree.get(iter)==0){

                        tmpList.addLast(iter);
                    }
                }
            }
        }

        return outList.toArray(new Node[outList.size()]);
    }
}
