/*
 * Holds the reply to a face recognition query as serializable data. The reply is a result string
 * plus a nested FaceSearchData with two counts and three lists: device entries, registered faces
 * and unregistered faces. Every class here only pairs private fields with getters and setters, so
 * the values change only through those setters. No list and no data object has an initializer, so
 * each reads as null until it is set, and readers must check before iterating. Every nested class
 * is Serializable because serializing the outer object would fail on any reachable object that is
 * not.
 */
package com.cydedex.data;

import java.io.Serializable;
import java.util.List;

/**
 * 类描述: 人脸识别信息查询结果
 */
public class FaceSearchResult implements Serializable {
    /**
     * The fixed serialVersionUID keeps serialized forms compatible while it stays the same.
     * Changing it makes instances serialized earlier fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = -1152573879944391025L;

    /**
     * 查询结果
     */
    private String result;

    /**
     * Stays null until setData is called, so getData can return null even when result is set.
     */
    private FaceSearchData data;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public FaceSearchData getData() {
        return data;
    }

    public void setData(FaceSearchData data) {
        this.data = data;
    }

    /**
     * 类描述: 人脸识别查询结果数据
     */
    public static class FaceSearchData implements Serializable {
        /**
         * Each Serializable class carries its own version id, so changing one nested class's id
         * affects only that class's stored form.
         */
        private static final long serialVersionUID = 3098398157434834877L;

        /**
         * 识别到人脸的记录数
         */
        private int recognitionnum;

        /**
         * 未知人脸数量
         */
        private int unknownfacesnum;

        /**
         * 设备信息
         */
        private List<FaceDeviceInfo> devlist;

        /**
         * 已注册人脸
         */
        private List<RegisteredFace> regfacemember;

        /**
         * 未注册人脸
         */
        private List<UnregisteredFace> noregfacemember;

        /**
         * Returned as stored. It is not computed from regfacemember or noregfacemember, so nothing
         * here keeps it equal to either list's size.
         */
        public int getRecognitionnum() {
            return recognitionnum;
        }

        public void setRecognitionnum(int recognitionnum) {
            this.recognitionnum = recognitionnum;
        }

        /**
         * Defaults to 0 when never set, which reads the same as an explicit count of 0.
         */
        public int getUnknownfacesnum() {
            return unknownfacesnum;
        }

        public void setUnknownfacesnum(int unknownfacesnum) {
            this.unknownfacesnum = unknownfacesnum;
        }

        /**
         * Returns the stored list itself, so a caller that adds to or removes from it changes this
         * object. The result is null until setDevlist is called.
         */
        public List<FaceDeviceInfo> getDevlist() {
            return devlist;
        }

        public void setDevlist(List<FaceDeviceInfo> devlist) {
            this.devlist = devlist;
        }

        public List<RegisteredFace> getRegfacemember() {
            return regfacemember;
        }

        public void setRegfacemember(List<RegisteredFace> regfacemember) {
            this.regfacemember = regfacemember;
        }

        public List<UnregisteredFace> getNoregfacemember() {
            return noregfacemember;
        }

        public void setNoregfacemember(List<UnregisteredFace> noregfacemember) {
            this.noregfacemember = noregfacemember;
        }

        /**
         * 类描述: 人脸识别设备信息
         */
        public static class FaceDeviceInfo implements Serializable{
            /**
             * Device entries hold only scalar fields, so these objects serialize without depending
             * on any other class.
             */
            private static final long serialVersionUID = 4081588851006344716L;

            /**
             * The string fields default to null and the int fields default to 0. An unset status
             * or faceswitch therefore reads the same as an explicit 0.
             */
            private String physical_id;
            private String device_name;
            private String device_type;
            private String pic_url;
            /**
             * support_cvr and if_cvr are separate ints with separate setters; nothing here ties
             * one value to the other.
             */
            private int support_cvr;
            private int if_cvr;
            private int id;
            private int channel_id;
            private int status;     // 设备状态
            private int ipenable;
            private int faceswitch; // 人脸识别开关
            private int type;

            public int getIf_cvr() {
                return if_cvr;
            }

            public void setIf_cvr(int if_cvr) {
                this.if_cvr = if_cvr;
            }

            public int getType() {
                return type;
            }

            public void setType(int type) {
                this.type = type;
            }

            public String getPhysical_id() {
                return physical_id;
            }

            public void setPhysical_id(String physical_id) {
                this.physical_id = physical_id;
            }

            public String getDevice_name() {
                return device_name;
            }

            public void setDevice_name(String device_name) {
                this.device_name = device_name;
            }

            public String getDevice_type() {
                return device_type;
            }

            public void setDevice_type(String device_type) {
                this.device_type = device_type;
            }

            public String getPic_url() {
                return pic_url;
            }

            public void setPic_url(String pic_url) {
                this.pic_url = pic_url;
            }

            public int getSupport_cvr() {
                return support_cvr;
            }

            public void setSupport_cvr(int support_cvr) {
                this.support_cvr = support_cvr;
            }

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public int getChannel_id() {
                return channel_id;
            }

            public void setChannel_id(int channel_id) {
                this.channel_id = channel_id;
            }

            public int getStatus() {
                return status;
            }

            public void setStatus(int status) {
                this.status = status;
            }

            public int getIpenable() {
                return ipenable;
            }

            public void setIpenable(int ipenable) {
                this.ipenable = ipenable;
            }

            public int getFaceswitch() {
                return faceswitch;
            }

            public void setFaceswitch(int faceswitch) {
                this.faceswitch = faceswitch;
            }
        }

        /**
         * 类描述: 已注册人脸信息
         */
        public static class RegisteredFace implements Serializable {
            private static final long serialVersionUID = 1969480326334868510L;

            /**
             * user_id has no doc comment of its own. Like the other string fields, it is null
             * until setUser_id is called.
             */
            private String user_id;
            /**
             * 人脸id
             */
            private String people_id;

            /**
             * 人脸名字
             */
            private String face_name;

            /**
             * 头像地址
             */
            private String photo_url;

            /**
             * 该人脸识别到的图片
             */
            private List<String> face_url;

            public String getUser_id() {
                return user_id;
            }

            public void setUser_id(String user_id) {
                this.user_id = user_id;
            }

            public String getPeople_id() {
                return people_id;
            }

            public void setPeople_id(String people_id) {
                this.people_id = people_id;
            }

            public String getFace_name() {
                return face_name;
            }

            public void setFace_name(String face_name) {
                this.face_name = face_name;
            }

            public String getPhoto_url() {
                return photo_url;
            }

            public void setPhoto_url(String photo_url) {
                this.photo_url = photo_url;
            }

            /**
             * Holds any number of image URLs for one registered face. The stored list is returned
             * as is and is null until set.
             */
            public List<String> getFace_url() {
                return face_url;
            }

            public void setFace_url(List<String> face_url) {
                this.face_url = face_url;
            }
        }

        /**
         * 类描述: 未注册人脸信息
         */
        public static class UnregisteredFace  implements Serializable{
            /**
             * face_id and face_url are separate lists. Nothing here pairs them by index or checks
             * that their lengths match.
             */
            private static final long serialVersionUID = -1426098560010384688L;
            /**
             * 人脸ID列表
             */
            private List<String> face_id;

            /**
             * 图片Url
             */
            private List<String> face_url;

            /**
             * 分区
             */
            private int partition;

            /**
             * partition defaults to 0 when never set.
             */
            public int getPartition() {
                return partition;
            }

            public void setPartition(int partition) {
                this.partition = partition;
            }

            public List<String> getFace_url() {
                return face_url;
            }

            public void setFace_url(List<String> face_url) {
                this.face_url = face_url;
            }

            public List<String> getFace_id() {
                return face_id;
            }

            public void setFace_id(List<String> face_id) {
                this.face_id = face_id;
            }
        }

    }
}
