<?xml version="1.0" encoding="UTF-8"?>
<mask>
  <version>1</version>
  <size>1</size>
  <group>
    <item xml="mask_front.xml" thumb="mask_white.png"/>
  </group>
</mask>
