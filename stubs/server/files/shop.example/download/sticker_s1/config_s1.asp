<?xml version="1.0" encoding="UTF-8"?>
<fenralix>
  <fenralix_product_option>
    <option book_size="5x5" product_count="1"/>
    <option book_size="2x2" product_count="2"/>
    <option book_size="1x1" product_count="2"/>
    <option book_size="3x2" product_count="2"/>
  </fenralix_product_option>
  <fenralix_product_list>
    <product><book_type>sticker</book_type><book_size>5x5</book_size><version>1</version><size>1</size><name>Round</name><book_content>s5x5_round</book_content><origin_price>3000</origin_price><sale_price>2500</sale_price><need_img>1</need_img><code>basic</code><item type="page" xml="s5x5_round.xml" thumb="s5x5_round.png"/></product>
    <product><book_type>sticker</book_type><book_size>2x2</book_size><version>1</version><size>1</size><name>Square</name><book_content>s2x2_square</book_content><origin_price>3000</origin_price><sale_price>2500</sale_price><need_img>1</need_img><code>basic</code><item type="page" xml="s2x2_square.xml" thumb="s5x5_round.png"/></product>
    <product><book_type>sticker</book_type><book_size>1x1</book_size><version>1</version><size>1</size><name>Small</name><book_content>s1x1_small</book_content><origin_price>3000</origin_price><sale_price>2500</sale_price><need_img>1</need_img><code>basic</code><item type="page" xml="s2x2_square.xml" thumb="s5x5_round.png"/></product>
    <product><book_type>sticker</book_type><book_size>3x2</book_size><version>1</version><size>1</size><name>Wide</name><book_content>s3x2_wide</book_content><origin_price>3000</origin_price><sale_price>2500</sale_price><need_img>1</need_img><code>basic</code><item type="page" xml="s2x2_square.xml" thumb="s5x5_round.png"/></product>
  </fenralix_product_list>
</fenralix>
