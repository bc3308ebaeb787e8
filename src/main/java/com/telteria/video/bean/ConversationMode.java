package com.telteria.video.bean;

public enum ConversationMode {
    P2P,  // 即 peer to peer 连接
    SERVER_BASED;  // 客户端通过服务器进行连接

    @Override
    public String toString() {
        // Yields "p2p" or "server_based", the lowercase constant names.
        return super.toString().toLowerCase();
    }

}
