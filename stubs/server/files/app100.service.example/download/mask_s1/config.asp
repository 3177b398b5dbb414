<?xml version="1.0" encoding="UTF-8"?>
<mask>
  <update_version>1</update_version>
  <fenralix_product_option>
    <background_img>
      <position_img size="M" direction="front" dir="front">
        <info color="white" name="mask_white.png"/>
      </position_img>
    </background_img>
    <editor_position>
      <info book_size="M" book_type="mask">
        <front direction="front" point="200^120^20^10^160^100"/>
      </info>
    </editor_position>
  </fenralix_product_option>
  <fenralix_product_list>
    <product>
      <book_type>mask</book_type>
      <book_size>M</book_size>
      <book_content>mask_basic</book_content>
      <book_cover>0</book_cover>
      <book_size_name>중형</book_size_name>
      <color>white</color>
      <color_name>화이트</color_name>
      <direction>front</direction>
      <direction_name>앞면</direction_name>
      <display_info>포토 마스크</display_info>
      <name>포토 마스크</name>
      <need_img>1</need_img>
      <origin_price>5000</origin_price>
      <sale_price>4000</sale_price>
      <size>M</size>
      <version>1</version>
      <item xml="mask_front.xml" thumb="mask_white.png"/>
    </product>
  </fenralix_product_list>
</mask>
