package com.qualatec.piaolala.business;

/**
 * 文件操作类
 * 
 */
public class FileOperate {
}
